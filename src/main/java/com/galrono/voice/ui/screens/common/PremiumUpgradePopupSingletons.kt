package com.galrono.voice.ui.screens.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal object PremiumUpgradePopupSingletons {
    /**
     * The red colour and 13.sp size are fixed here and do not come from the theme.
     */
    internal val logoutLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Logout", color = Color(0xFFFF5252), fontSize = 13.sp)
    }
}
