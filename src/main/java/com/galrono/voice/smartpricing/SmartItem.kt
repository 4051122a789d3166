/*
 * Holds a priced item's name, unit, variants, usage count and optional last-use Timestamp, each
 * defaulted.
 */
package com.galrono.voice.smartpricing

import com.google.firebase.Timestamp

data class SmartItem(
    val name: String = "",
    val unit: String = "Piece",
    val variants: List<SmartVariant> = emptyList(),
    val totalUsageCount: Int = 0,
    val lastUsed: Timestamp? = null
)
