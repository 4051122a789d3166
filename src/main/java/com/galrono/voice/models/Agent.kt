/*
 * Holds one agent's contact details, referral code and cumulative sales and commission totals as a
 * data class.
 */
package com.galrono.voice.models

import com.google.firebase.Timestamp

/**
 * All parameters have defaults, so a no-argument constructor exists; createdAt takes
 * Timestamp.now() for each new instance, and copy() keeps the existing value.
 */
data class Agent(
    val agentId: String = "",
    val name: String = "",
    val email: String = "",
    val phone: String = "",
    val address: String = "",
    val region: String = "",
    val referralCode: String = "",
    
    // Performance Stats
    val totalInstalls: Int = 0,
    val totalSales: Int = 0,
    val totalRevenue: Double = 0.0,
    val totalCommission: Double = 0.0,
    val paidCommission: Double = 0.0,
    val commissionPercentage: Double = 20.0, // Default 20%
    
    val activeSubscribers: Int = 0,
    val status: String = "active",
    val createdAt: Timestamp = Timestamp.now()
)
