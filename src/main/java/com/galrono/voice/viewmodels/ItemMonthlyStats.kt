/*
 * Holds one month's label with an item's quantity and revenue totals.
 */
package com.galrono.voice.viewmodels

data class ItemMonthlyStats(val monthName: String, val quantity: Double, val revenue: Double)
