/*
 * Carries one item's sold quantity and revenue totals; growth defaults to zero when not given.
 */
package com.galrono.voice.models

data class ItemAnalyticsModel(
    val name: String,
    val emoji: String,
    val totalSold: Double,
    val totalRevenue: Double,
    val growth: Double = 0.0
)
