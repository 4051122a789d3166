/*
 * Holds the cancel dialog's title, body and button labels as ready-made composable lambdas, so
 * SubscriptionManagementScreen hands AlertDialog the same instances on every recomposition.
 */
package com.galrono.voice.ui.screens.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.galrono.voice.ui.theme.ErrorRed
import com.galrono.voice.ui.theme.NeonCyan

/**
 * Composable lambdas shared by SubscriptionManagementScreen
 */
object SubscriptionManagementScreenSingletons {
    /**
     * White at 0.7 alpha dims this body text beneath the bold white title.
     */
    internal val cancelDialogText: @Composable () -> Unit = {
        Text("Your premium features will remain active until the end of your current billing cycle. This cannot be undone.", color = Color.White.copy(alpha = 0.7f))
    }

    /**
     * The confirming action is red, while KEEP IT stays neon cyan like the other non-destructive
     * actions.
     */
    internal val confirmCancelLabel: @Composable RowScope.() -> Unit = {
        Text("YES, CANCEL", color = ErrorRed, fontWeight = FontWeight.Bold)
    }

    /**
     * The RowScope receiver matches the content slot of TextButton.
     */
    internal val keepItLabel: @Composable RowScope.() -> Unit = {
        Text("KEEP IT", color = NeonCyan)
    }

    /**
     * Bold white, the same style as the payroll edit title, so the dialog headings match.
     */
    internal val cancelDialogTitle: @Composable () -> Unit = {
        Text(text = "Cancel Subscription?", color = Color.White, fontWeight = FontWeight.Bold)
    }
}
