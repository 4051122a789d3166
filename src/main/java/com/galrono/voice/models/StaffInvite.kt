package com.galrono.voice.models

import com.google.firebase.Timestamp

/**
 * Each field has a default; role starts as "staff", status as "active", and createdAt takes
 * Timestamp.now() at each construction.
 */
data class StaffInvite(
    val mobile: String = "",
    val email: String = "",
    val nickname: String = "",
    val staffCode: String = "",
    val monthlySalary: Double = 0.0,
    val role: String = "staff",
    val status: String = "active",
    val invitedBy: String = "",
    val createdAt: Timestamp = Timestamp.now()
)
