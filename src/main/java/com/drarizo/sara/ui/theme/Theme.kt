/*
 * Builds the app's Material 3 theme in two steps. seedFor turns a ThemeProfile into three accent
 * colors. SaraTheme then puts those accents into a light or dark scheme whose neutral roles are
 * the same for every profile. It wraps the caller's content in MaterialTheme together with the
 * shared Typography.
 */
package com.drarizo.sara.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.drarizo.sara.security.model.ThemeProfile

/**
 * Because this when is an expression without an else branch, adding a new ThemeProfile stops
 * compilation until it gets a seed here.
 */
private fun seedFor(profile: ThemeProfile): SaraThemeSeed = when (profile) {
    ThemeProfile.Corporate -> SaraThemeSeed(SaraBlue, SaraSky, SaraSuccess)
    ThemeProfile.Aurora -> SaraThemeSeed(SaraAuroraBlue, SaraAuroraTeal, SaraAuroraSun)
    ThemeProfile.Emerald -> SaraThemeSeed(SaraEmeraldDeep, SaraEmeraldFresh, SaraEmeraldGlow)
    ThemeProfile.Graphite -> SaraThemeSeed(SaraGraphite, SaraGraphiteSoft, SaraGraphiteGlow)
}

/**
 * With no arguments, this gives the light Corporate theme.
 */
@Composable
fun SaraTheme(
    dark: Boolean = false,
    profile: ThemeProfile = ThemeProfile.Corporate,
    content: @Composable () -> Unit
) {
    val seed = seedFor(profile)
    // Only primary, secondary and tertiary change with the profile. Background, surface and
    // outline come from fixed palette colors, so switching profiles recolors accents but not the
    // canvas.
    val scheme = if (dark) {
        darkColorScheme(
            primary = seed.primary,
            onPrimary = Color.White,
            secondary = seed.secondary,
            onSecondary = Color.White,
            tertiary = seed.tertiary,
            onTertiary = SaraInk,
            background = SaraNight,
            onBackground = Color.White,
            surface = SaraNightSurface,
            onSurface = Color.White,
            surfaceVariant = Color(0xFF202B39),
            onSurfaceVariant = Color(0xFFB3C0D1),
            outline = SaraNightOutline,
            outlineVariant = SaraNightOutline.copy(alpha = 0.68f)
        )
    } else {
        // The outline roles are SaraLine at 44% and 16% opacity, so borders pick up a blue tint
        // from whatever surface lies beneath them.
        lightColorScheme(
            primary = seed.primary,
            onPrimary = Color.White,
            secondary = seed.secondary,
            onSecondary = Color.White,
            tertiary = seed.tertiary,
            onTertiary = SaraInk,
            background = SaraSurface,
            onBackground = SaraInk,
            surface = SaraSurface,
            onSurface = SaraInk,
            surfaceVariant = SaraSurfaceAlt,
            onSurfaceVariant = SaraInkSoft,
            outline = SaraLine.copy(alpha = 0.44f),
            outlineVariant = SaraLine.copy(alpha = 0.16f)
        )
    }
    // Any role not set above keeps the Material default for that light or dark scheme.
    MaterialTheme(
        colorScheme = scheme,
        typography = Typography,
        content = content
    )
}
