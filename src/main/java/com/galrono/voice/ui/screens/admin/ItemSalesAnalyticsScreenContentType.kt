/*
 * Turns a per-item content type function into the index-based lookup that LazyColumn's
 * items(count) expects.
 */
package com.galrono.voice.ui.screens.admin

class ItemSalesAnalyticsScreenContentType(val contentType: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
      /**
       * Maps a list position to its item's content type; index must lie within items.
       */
      override fun invoke(index: Int) = contentType(items[index])
  }
