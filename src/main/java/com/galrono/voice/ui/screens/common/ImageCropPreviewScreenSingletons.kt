/*
 * Holds the crop screen's Reset, Confirm Crop and Re-crop button labels as Row-scoped composable
 * lambdas, which the screen passes straight to its buttons as content.
 */
package com.galrono.voice.ui.screens.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.galrono.voice.ui.theme.DeepBlack

// Button labels shared by the image crop preview screen.
internal object ImageCropPreviewScreenSingletons {
    /**
     * The RowScope receiver means these labels can only be used as content of a Row-scoped slot.
     * Each is a single val, so the same lambda is reused on every recomposition.
     */
    internal val resetLabel: @Composable RowScope.() -> Unit = {
        Text(text = "RESET", color = Color.Gray)
    }

    /**
     * Bold DeepBlack text, to read on the NeonCyan confirm button.
     */
    internal val confirmCropLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "CONFIRM CROP",
            color = DeepBlack,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * White text, for the outlined button shown once a crop is made.
     */
    internal val reCropLabel: @Composable RowScope.() -> Unit = {
        Text(text = "RE-CROP", color = Color.White)
    }
}
