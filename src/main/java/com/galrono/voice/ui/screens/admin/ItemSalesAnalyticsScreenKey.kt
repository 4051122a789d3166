/*
 * Turns a per-item key function into an index lookup over items, for lazy list keys.
 */
package com.galrono.voice.ui.screens.admin

class ItemSalesAnalyticsScreenKey(val key: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
      /**
       * Maps a list position to its item's key; index must lie within items.
       */
      override fun invoke(index: Int) = key(items[index])
  }
