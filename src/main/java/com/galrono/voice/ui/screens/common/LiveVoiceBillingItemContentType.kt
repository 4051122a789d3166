/*
 * Maps a list index to its item's content type by passing items[index] to contentType.
 */
package com.galrono.voice.ui.screens.common

internal class LiveVoiceBillingItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
