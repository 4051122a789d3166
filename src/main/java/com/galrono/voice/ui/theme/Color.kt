/*
 * Fixed app colors given as 0xAARRGGBB literals, used by the dark color scheme and directly by
 * screens.
 */
package com.galrono.voice.ui.theme

import androidx.compose.ui.graphics.Color

val NeonCyan = Color(0xFF00E5FF)
val DeepBlack = Color(0xFF0A0A0F)
val MintGreen = Color(0xFF3DDC97)
val ElectricBlue = Color(0xFF2979FF)
val GlassWhite = Color(0x1AFFFFFF)
val BorderWhite = Color(0x33FFFFFF)
val MutedText = Color(0xFF9E9EAA)
val TextPrimary = Color(0xFFFFFFFF)
val ErrorRed = Color(0xFFFF5252)
