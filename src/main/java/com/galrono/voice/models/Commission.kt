/*
 * Records an agent's commission amount and status; createdAt defaults to the moment each object is
 * constructed.
 */
package com.galrono.voice.models

import com.google.firebase.Timestamp

data class Commission(
    val agentId: String = "",
    val amount: Double = 0.0,
    val status: String = "pending",
    val payoutDate: Timestamp? = null,
    val createdAt: Timestamp = Timestamp.now()
)
