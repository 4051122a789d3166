package com.galrono.voice.utils

/**
 * Describes one subscription tier; label "CUSTOM" switches billing to per seat.
 */
data class RazorpayPlan(
    val id: String,
    val seats: Int,
    val price: Int,
    val label: String
)
