/*
 * Holds a named transaction; every field, amount included, is a required string.
 */
package com.galrono.voice.models

data class Transaction(
    val name: String,
    val txid: String,
    val amount: String
)
