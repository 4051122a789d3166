/*
 * Keeps fixed composable lambdas for a pricing screen's search field, clear-all confirmation and
 * per-item delete button. They are built once as object properties, so callers pass the same
 * instances on every recomposition instead of creating new lambdas. Two take a RowScope receiver,
 * so they fit slots whose content is laid out in a row.
 */
package com.galrono.voice.smartpricing

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.galrono.voice.ui.theme.NeonCyan

internal object SmartPricingManagementScreenSingletons {
  internal val clearAllIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.DeleteSweep, contentDescription = null, tint = Color.Red)
  }

  internal val searchPlaceholder: @Composable () -> Unit = {
    Text(text = "Search items...", color = Color.Gray)
  }

  internal val searchIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.Search, contentDescription = null, tint = NeonCyan)
  }

  /**
   * This title and the message below form the confirmation shown before all saved prices are
   * deleted.
   */
  internal val clearAllTitle: @Composable () -> Unit = {
    Text(text = "Clear All Memories?", color = Color.White)
  }

  internal val clearAllMessage: @Composable () -> Unit = {
    Text(text = "This will delete all saved item prices. This action cannot be undone.", color = Color.Gray)
  }

  internal val clearAllLabel: @Composable RowScope.() -> Unit = {
    Text(text = "CLEAR ALL", color = Color.Red, fontWeight = FontWeight.Bold)
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = "CANCEL", color = Color.Gray)
  }

  /**
   * At 18 dp the icon is drawn below Material's default 24 dp size and tinted gray.
   */
  internal val deleteItemIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.Delete, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.Gray)
  }
}
