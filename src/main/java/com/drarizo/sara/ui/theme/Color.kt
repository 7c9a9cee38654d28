/*
 * The app's fixed palette, as top-level Compose colors in ARGB hex where the leading FF makes each
 * one fully opaque. Theme.kt reads these by name to fill Material color roles, so renaming one
 * means updating it there too.
 */
package com.drarizo.sara.ui.theme

import androidx.compose.ui.graphics.Color

val SaraInk = Color(0xFF0A101A)
val SaraInkSoft = Color(0xFF506072)
val SaraBlue = Color(0xFF1976C5)
val SaraBlueDeep = Color(0xFF4D87F2)
val SaraBlueSoft = Color(0xFF86B4FF)
val SaraSky = Color(0xFF97E8F7)
val SaraLine = Color(0xFF1E78C8)

/**
 * Light-mode neutrals: the light scheme uses SaraSurface for both background and surface, and
 * SaraSurfaceAlt for surfaceVariant.
 */
val SaraSurface = Color(0xFFFFFFFF)
val SaraSurfaceAlt = Color(0xFFF3F6FB)
val SaraSurfaceMuted = Color(0xFFEFF1F5)

/**
 * Dark-mode neutrals, used only by the dark branch of SaraTheme.
 */
val SaraNight = Color(0xFF0E1621)
val SaraNightSurface = Color(0xFF16212F)
val SaraNightOutline = Color(0xFF2C3C52)

/**
 * Each three-color group from here on seeds one ThemeProfile, and SaraSuccess doubles as the
 * Corporate tertiary.
 */
val SaraSuccess = Color(0xFF27C287)
val SaraWarning = Color(0xFFF5A623)
val SaraDanger = Color(0xFFE0526B)
val SaraAuroraBlue = Color(0xFF2A78E4)
val SaraAuroraTeal = Color(0xFF50C6CC)
val SaraAuroraSun = Color(0xFFFFC96A)
val SaraEmeraldDeep = Color(0xFF14907D)
val SaraEmeraldFresh = Color(0xFF54D7B8)
val SaraEmeraldGlow = Color(0xFFB8F6D7)
val SaraGraphite = Color(0xFF5B6C83)
val SaraGraphiteSoft = Color(0xFF8FA5BE)
val SaraGraphiteGlow = Color(0xFFD8E2EC)
