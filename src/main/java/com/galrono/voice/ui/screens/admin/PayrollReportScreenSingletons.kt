/*
 * Holds ready-made composable lambdas for the payroll report's buttons, labels, dialog title and
 * back navigation, so each recomposition hands the same instance to its slot instead of building a
 * new one. Those with a RowScope receiver fill Row-based slots such as button content; the rest
 * take no receiver.
 */
package com.galrono.voice.ui.screens.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.galrono.voice.ui.theme.NeonCyan

/**
 * Composable lambdas shared by PayrollReportScreen
 */
object PayrollReportScreenSingletons {
    /**
     * The RowScope receiver means this fills a Row-based slot, such as a button's content. DELETE
     * is plain red to set it apart from the cyan actions.
     */
    internal val deleteLabel: @Composable RowScope.() -> Unit = {
        Text("DELETE", color = Color.Red)
    }

    /**
     * Neon cyan marks UPDATE as a non-destructive action next to the red DELETE.
     */
    internal val updateLabel: @Composable RowScope.() -> Unit = {
        Text("UPDATE", color = NeonCyan)
    }

    /**
     * Takes no arguments, so this one shared instance serves every recomposition.
     */
    internal val amountLabel: @Composable () -> Unit = {
        Text("Amount")
    }

    /**
     * Plain label text, shared the same way as amountLabel.
     */
    internal val reasonLabel: @Composable () -> Unit = {
        Text("Reason")
    }

    /**
     * With a null contentDescription, screen readers announce nothing for this icon.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Rounded.ChevronLeft, contentDescription = null, tint = NeonCyan)
    }

    /**
     * Bold white title with no receiver, so it fits a slot that takes a plain composable.
     */
    internal val editDeductionTitle: @Composable () -> Unit = {
        Text(text = "Edit Deduction", color = Color.White, fontWeight = FontWeight.Bold)
    }

    /**
     * Bold neon cyan, so it reads heavier than UPDATE.
     */
    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text("CLOSE", color = NeonCyan, fontWeight = FontWeight.Bold)
    }
}
