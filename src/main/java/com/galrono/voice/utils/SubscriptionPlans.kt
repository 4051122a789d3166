package com.galrono.voice.utils

/**
 * Single Source of Truth for SEAT-BASED Subscription Plans
 */
object SubscriptionPlans {
    val ONE_SEAT = RazorpayPlan(
        planId = "plan_SuEJS5pVq2LTOx", // ₹118/month
        maxSeats = 1,
        pricePerSeat = 118,
        tier = "1_SEAT"
    )

    val UNLIMITED = RazorpayPlan(
        planId = "plan_SuEKg8MjHLvL7T",
        maxSeats = 9999, // Sentinel for unlimited
        pricePerSeat = 249,
        tier = "UNLIMITED"
    )

    /**
     * Returns the appropriate plan based on seat count
     */
    fun getPlanForSeats(seats: Int): RazorpayPlan {
        // Any count of 1 or below, including 0 or negative, maps to ONE_SEAT. Everything above
        // maps to UNLIMITED.
        return if (seats <= 1) ONE_SEAT else UNLIMITED
    }

    /**
     * Calculates total monthly price
     */
    fun calculatePrice(seats: Int): Int {
        // Flat price per plan, not per seat: 5 seats costs 249. It must match pricePerSeat.
        return if (seats <= 1) 118 else 249
    }
}
