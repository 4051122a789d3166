/*
 * Holds a label lambda with an AnimatedContentScope receiver: it takes the target status string,
 * upper-cases it, and draws it as small bold cyan text with wide letter spacing.
 */
package com.galrono.voice.ui.screens.common

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.galrono.voice.ui.theme.NeonCyan

private val splashStatusLabel: @Composable AnimatedContentScope.(String) -> Unit = { targetStatus ->
    Text(
        text = targetStatus.uppercase(),
        color = NeonCyan,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
        letterSpacing = 2.sp
    )
}
