package com.galrono.voice.viewmodels

/**
 * Data models for aggregated sales analytics.
 */
data class ItemYearlyStats(
    val itemName: String,
    val totalQuantity: Double,
    val totalRevenue: Double,
    val monthlyBreakdown: List<ItemMonthlyStats>
)
