/*
 * Holds fixed composable content for export and cancel buttons and a date-range title, kept as
 * object properties created once on first access, so every caller reuses the same lambda
 * instances.
 */
package com.galrono.voice.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.galrono.voice.ui.theme.NeonCyan

object SharedComponentsSingletons {
    /**
     * The RowScope receiver lets this be passed as the content slot of a Material3 button.
     */
    val exportButtonContent: @Composable RowScope.() -> Unit = {
        Text("EXPORT", color = NeonCyan, fontWeight = FontWeight.Bold)
    }

    val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("CANCEL", color = Color.Gray)
    }

    /**
     * Has no receiver, so it fits a plain composable slot such as a dialog title.
     */
    val dateRangeTitle: @Composable () -> Unit = {
        Text("Select Date Range", modifier = Modifier.padding(16.dp), color = Color.White, fontWeight = FontWeight.Bold)
    }

}
