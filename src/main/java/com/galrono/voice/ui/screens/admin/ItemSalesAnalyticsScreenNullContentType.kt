/*
 * Gives every item a null content type, so all lazy rows share one type.
 */
package com.galrono.voice.ui.screens.admin

/**
 * Returns null for every item, whatever its type.
 */
object ItemSalesAnalyticsScreenNullContentType : (Any?) -> Nothing? {
        override fun invoke(item: Any?): Nothing? = null
    }
