/*
 * Sets the app's type scale. A single font family, loaded from a bundled font resource, is
 * registered only at normal weight. That family is applied to ten Material text styles. Any style
 * not named here keeps the Material default, and so does not use this font.
 */
package com.drarizo.sara.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.drarizo.sara.R

/**
 * Only FontWeight.Normal maps to a file, which is why every style below asks for that weight.
 */
private val KronaOne = FontFamily(Font(R.font.krona_one_regular, FontWeight.Normal))

/**
 * Display and headline sizes step down from 34 to 20sp. Their negative letter spacing shrinks
 * alongside, from -0.8 to -0.2, which tightens large text most. Display, headline and title lines
 * each sit 6sp above the font size, for example 28sp text on a 34sp line. Body text is given more
 * room: 15sp on a 23sp line. labelLarge is tighter at 13sp on an 18sp line.
 */
val Typography = Typography(
    displaySmall = TextStyle(fontSize = 34.sp, fontWeight = FontWeight.Normal, fontFamily = KronaOne, letterSpacing = (-0.8).sp, lineHeight = 40.sp),
    headlineLarge = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.Normal, fontFamily = KronaOne, letterSpacing = (-0.6).sp, lineHeight = 34.sp),
    headlineMedium = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.Normal, fontFamily = KronaOne, letterSpacing = (-0.4).sp, lineHeight = 30.sp),
    headlineSmall = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Normal, fontFamily = KronaOne, letterSpacing = (-0.2).sp, lineHeight = 26.sp),
    titleLarge = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Normal, fontFamily = KronaOne, lineHeight = 24.sp),
    titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Normal, fontFamily = KronaOne, lineHeight = 22.sp),
    titleSmall = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Normal, fontFamily = KronaOne, lineHeight = 20.sp),
    bodyLarge = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Normal, fontFamily = KronaOne, lineHeight = 23.sp),
    bodyMedium = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Normal, fontFamily = KronaOne, lineHeight = 20.sp),
    labelLarge = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Normal, fontFamily = KronaOne, lineHeight = 18.sp)
)
