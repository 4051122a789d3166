package com.galrono.voice.ui.screens.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.galrono.voice.ui.theme.DeepBlack

// Button labels shared by the image crop preview screen.
internal object `ComposableSingletons$ImageCropPreviewScreenKt` {
    /**
     * The RowScope receiver means these labels can only be used as content of a Row-scoped slot.
     * Each is a single val, so the same lambda is reused on every recomposition.
     */
    internal val `lambda$46198286`: @Composable RowScope.() -> Unit = {
        Text(text = "RESET", color = Color.Gray)
    }

    internal val `lambda$_1088332613`: @Composable RowScope.() -> Unit = {
        Text(
            text = "CONFIRM CROP",
            color = DeepBlack,
            fontWeight = FontWeight.Bold
        )
    }

    internal val `lambda$1741732816`: @Composable RowScope.() -> Unit = {
        Text(text = "RE-CROP", color = Color.White)
    }
}
