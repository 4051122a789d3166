package com.galrono.voice.ui.screens.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

// Named without the `$`: the Compose compiler generates ComposableSingletons$PremiumUpgradePopupKt
// itself for PremiumUpgradePopup.kt.
internal object ComposableSingletonsPremiumUpgradePopupKt {
    /**
     * The red colour and 13.sp size are fixed here and do not come from the theme.
     */
    internal val `lambda$665189802`: @Composable RowScope.() -> Unit = {
        Text(text = "Logout", color = Color(0xFFFF5252), fontSize = 13.sp)
    }
}
