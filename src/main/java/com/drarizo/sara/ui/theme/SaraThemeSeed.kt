/*
 * The three accent colors a ThemeProfile contributes to the color scheme.
 */
package com.drarizo.sara.ui.theme

import androidx.compose.ui.graphics.Color

internal data class SaraThemeSeed(
    val primary: Color,
    val secondary: Color,
    val tertiary: Color
)
