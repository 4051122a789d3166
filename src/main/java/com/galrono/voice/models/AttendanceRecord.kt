/*
 * Records one staff member's attendance at a store on a date, with optional deduction details.
 */
package com.galrono.voice.models

import com.google.firebase.Timestamp

/**
 * timestamp and lastBillingTime stay null unless given, unlike updatedAt, which defaults to
 * Timestamp.now() at construction.
 */
data class AttendanceRecord(
    val id: String = "",
    val staffId: String = "",
    val storeId: String = "",
    val date: String = "",
    val status: String = "Present",
    val markedBy: String = "manual",
    val timestamp: Timestamp? = null,

    
    // Deduction fields
    val lastBillingTime: Timestamp? = null,
    val deductionAmount: Double = 0.0,
    val deductionReason: String = "",
    
    val updatedAt: Timestamp = Timestamp.now()
)
