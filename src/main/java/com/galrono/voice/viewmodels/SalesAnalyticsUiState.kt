/*
 * Immutable state snapshot for sales analytics: yearly item stats, revenue totals, an optional
 * date range and bills.
 */
package com.galrono.voice.viewmodels

import com.galrono.voice.models.FinalBill
import java.util.Calendar

/**
 * Defaults give twelve zeroed monthly revenue slots and the calendar year current when the
 * instance is built.
 */
data class SalesAnalyticsUiState(
    val isLoading: Boolean = false,
    val yearlyStats: List<ItemYearlyStats> = emptyList(),
    val selectedYear: Int = Calendar.getInstance().get(Calendar.YEAR),
    val totalRevenue: Double = 0.0,
    val monthlyRevenue: List<Float> = List(12) { 0f },
    val startDate: Long? = null,
    val endDate: Long? = null,
    val filteredBills: List<FinalBill> = emptyList()
)
