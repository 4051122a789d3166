package com.galrono.voice.utils

/**
 * Describes one subscription tier; tier "CUSTOM" switches billing to per seat.
 */
data class RazorpayPlan(
    val planId: String,
    val maxSeats: Int,
    val pricePerSeat: Int,
    val tier: String
)
