/*
 * Renders one lazy-list entry by looking up the yearly stats at the given index, drawing its row,
 * then adding a 12 dp gap below it.
 */
package com.galrono.voice.ui.screens.admin

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.galrono.voice.viewmodels.ItemYearlyStats

class ItemSalesAnalyticsScreenItemContent(val items: List<ItemYearlyStats>) {
      @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // The index must lie within items, or the list lookup throws.
    val itemStats = items[index]
    ItemYearlyRow(itemStats)
    Spacer(modifier = Modifier.height(12.dp))
  }
  }
