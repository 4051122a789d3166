/*
 * Maps the app palette onto a Material 3 dark color scheme and wraps content in it, so Material
 * components take these colors.
 */
package com.galrono.voice.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Built once and shared. Any role not set here keeps darkColorScheme's default value.
 */
private val GalroNoColorScheme = darkColorScheme(
    primary = NeonCyan,
    onPrimary = DeepBlack,
    secondary = ElectricBlue,
    tertiary = MintGreen,
    background = DeepBlack,
    onBackground = TextPrimary,
    surface = DeepBlack,
    onSurface = TextPrimary,
    onSurfaceVariant = MutedText,
    outline = BorderWhite,
    error = ErrorRed
)

@Composable
fun GalroNoAITheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = GalroNoColorScheme, content = content)
}
