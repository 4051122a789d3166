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

/**
 * Each value is created once when the object initializes, so every use shares one lambda instance
 * instead of allocating a new one on each recomposition.
 */
internal object `ComposableSingletons$SmartPricingManagementScreenKt` {
  /**
   * A null content description marks the icon as decorative, so screen readers skip it.
   */
  internal val `lambda$1966321431`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.DeleteSweep, contentDescription = null, tint = Color.Red)
  }

  internal val `lambda$415221983`: @Composable () -> Unit = {
    Text(text = "Search items...", color = Color.Gray)
  }

  internal val `lambda$91213600`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.Search, contentDescription = null, tint = NeonCyan)
  }

  internal val `lambda$-911096901`: @Composable () -> Unit = {
    Text(text = "Clear All Memories?", color = Color.White)
  }

  internal val `lambda$-738682820`: @Composable () -> Unit = {
    Text(text = "This will delete all saved item prices. This action cannot be undone.", color = Color.Gray)
  }

  /**
   * The RowScope receiver lets this text fill a content slot that is laid out as a row.
   */
  internal val `lambda$400181172`: @Composable RowScope.() -> Unit = {
    Text(text = "CLEAR ALL", color = Color.Red, fontWeight = FontWeight.Bold)
  }

  internal val `lambda$745009334`: @Composable RowScope.() -> Unit = {
    Text(text = "CANCEL", color = Color.Gray)
  }

  internal val `lambda$2053114722`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.Delete, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.Gray)
  }
}
