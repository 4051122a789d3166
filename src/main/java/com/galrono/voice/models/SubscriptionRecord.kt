/*
 * Holds one subscription, linking a user, an agent and a referral code to a plan amount and
 * payment status.
 */
package com.galrono.voice.models

/**
 * createdAt takes the current time at construction unless given; renewalDate may be null.
 */
data class SubscriptionRecord(
    val subscriptionId: String = "",
    val uid: String = "",
    val agentId: String = "",
    val referralCode: String = "",
    val planAmount: Double = 0.0,
    val paymentStatus: String = "",
    val renewalDate: com.google.firebase.Timestamp? = null,
    val createdAt: com.google.firebase.Timestamp = com.google.firebase.Timestamp.now()
)
