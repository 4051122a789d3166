/*
 * Describes one bill line, keeping quantity and prices as strings rather than numbers.
 */
package com.galrono.voice.models

data class BillItem(
    val emoji: String = "📦",
    val name: String = "",
    val qty: String = "1",
    val unit: String = "",
    val unitPrice: String = "0",
    val totalPrice: String = "0"
)
