/*
 * Holds the two fixed pieces of the checkout UI as composable lambdas created once: the round
 * back-arrow icon used by PaymentHeader, and the monospace credit label that ThermalReceipt wraps
 * in a black pill.
 */
package com.galrono.voice.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Neither value takes parameters, so their colours, sizes and text can change only here, and every
 * screen using them changes together.
 */
object BillingComponentsSingletons {
    /**
     * The 20dp icon is centred in a 36dp circle, leaving 8dp on each side. Clip comes before
     * background so the 10% white fill is drawn round.
     */
    val backButtonIcon: @Composable () -> Unit = {
        Box(
            modifier = Modifier.size(36.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.1f)),
            contentAlignment = Alignment.Center
        ) {
            // A null description gives the arrow no accessibility label of its own.
            Icon(Icons.Rounded.ArrowBack, null, modifier = Modifier.size(20.dp), tint = Color.White)
        }
    }

    /**
     * Fixed 9sp monospace text with 10dp horizontal and 4dp vertical padding. It is held as one
     * instance rather than rebuilt per recomposition.
     */
    val poweredByLabel: @Composable () -> Unit = {
        Text(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            text = "Powered by GalroNo AI",
            color = Color.White,
            fontSize = 9.sp,
            fontWeight = FontWeight.Black,
            fontFamily = FontFamily.Monospace
        )
    }

}
