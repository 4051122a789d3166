/*
 * Holds the admin screen's fixed text labels and icons as composable lambdas, each stored in a
 * property of one object. Kotlin creates each property's lambda once, when the object is first
 * used, so every caller gets the same instance. The receiver type limits where each lambda can be
 * called: LazyItemScope for list items, RowScope for row content, and no receiver for plain slots.
 */
package com.galrono.voice.ui.screens.admin

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galrono.voice.ui.theme.DeepBlack
import com.galrono.voice.ui.theme.NeonCyan

internal object ComposableSingletons {
    /**
     * fillMaxWidth makes the box span the whole list item, and Center then puts the text mid-width
     * inside the 32dp padding.
     */
    val emptyStaffLabel: @Composable LazyItemScope.() -> Unit = {
        Box(modifier = Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
            Text("No staff members found", color = Color.Gray)
        }
    }

    /**
     * A RowScope receiver means this lambda can only be invoked inside a RowScope, for example the
     * content slot of a Row-based component.
     */
    val selectLabel: @Composable RowScope.() -> Unit = {
        Text("SELECT", color = NeonCyan)
    }

    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("CANCEL", color = Color.Gray)
    }

    val deductionLabel: @Composable () -> Unit = {
        Text("Deduction / Advance", color = NeonCyan)
    }

    /**
     * Shows the same text as amountFieldLabel, but the two are separate instances, so editing one
     * leaves the other unchanged.
     */
    val amountLabel: @Composable () -> Unit = {
        Text("Amount (₹)")
    }

    val reasonLabel: @Composable () -> Unit = {
        Text("Reason (Item/Cash)")
    }

    val saveLabel: @Composable RowScope.() -> Unit = {
        Text("SAVE", color = DeepBlack)
    }

    /**
     * A null contentDescription makes accessibility services skip this icon, so any spoken meaning
     * must come from nearby text.
     */
    val addIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Add, contentDescription = null, tint = NeonCyan)
    }

    val searchPlaceholder: @Composable () -> Unit = {
        Text("Search staff or reason...", color = Color.Gray)
    }

    val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Search, contentDescription = null, tint = Color.Gray)
    }

    /**
     * The explicit 16dp size overrides the Icon default, keeping this icon smaller than addIcon
     * and searchIcon.
     */
    val editIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Edit, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.Gray)
    }

    val closeLabel: @Composable RowScope.() -> Unit = {
        Text("CLOSE", color = NeonCyan, fontWeight = FontWeight.Bold)
    }

    val staffMemberLabel: @Composable () -> Unit = {
        Text("Staff Member")
    }

    val amountFieldLabel: @Composable () -> Unit = {
        Text("Amount (₹)")
    }

    val reasonCashLabel: @Composable () -> Unit = {
        Text("Reason (Cash/Item/Advance)")
    }

    /**
     * FontWeight.Black is heavier than the Bold used by closeLabel, so this label stands out more.
     */
    val saveEntryLabel: @Composable RowScope.() -> Unit = {
        Text("SAVE ENTRY", color = DeepBlack, fontWeight = FontWeight.Black)
    }

    val deleteLabel: @Composable RowScope.() -> Unit = {
        Text("DELETE", color = Color.Red)
    }
}
