/*
 * Holds one immutable snapshot of dashboard figures, lists and maps; a changed view is built with
 * the data class's copy() rather than by mutation.
 */
package com.galrono.voice.models

/**
 * Every field has a default, so DashboardState() starts at zero or empty, except peakHour and
 * voiceAccuracy, which start at fixed non-zero values.
 */
data class DashboardState(
    val selectedPeriod: String = "Today",
    val todayRevenue: Double = 0.0,
    val totalBills: Long = 0,
    val avgBillValue: Double = 0.0,
    val peakHour: String = "12:00 PM",
    val activeStaff: Int = 0,
    val voiceAccuracy: Double = 98.5,
    val hourlyRevenue: List<Float> = emptyList(),
    val topItems: List<ItemAnalyticsModel> = emptyList(),
    val paymentDistribution: Map<String, Double> = emptyMap(),
    val recentTransactions: List<FinalBill> = emptyList(),
    val inventoryProjections: List<InventoryProjection> = emptyList()
)
