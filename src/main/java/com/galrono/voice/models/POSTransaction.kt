/*
 * Describes one point-of-sale transaction; amount and items are strings, and isVoice is a plain
 * flag.
 */
package com.galrono.voice.models

data class POSTransaction(
    val id: String,
    val title: String,
    val amount: String,
    val items: String,
    val isVoice: Boolean,
    val status: String
)
