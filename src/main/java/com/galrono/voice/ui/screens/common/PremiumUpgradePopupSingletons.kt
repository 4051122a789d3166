/*
 * Holds the popup's logout button label as a single composable lambda created once. Every
 * recomposition passes the same instance instead of building a new one.
 */
package com.galrono.voice.ui.screens.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.galrono.voice.ui.theme.ErrorRed

internal object PremiumUpgradePopupSingletons {
    /**
     * The 13.sp size is fixed here and does not come from the theme.
     */
    internal val logoutLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Logout", color = ErrorRed, fontSize = 13.sp)
    }
}
