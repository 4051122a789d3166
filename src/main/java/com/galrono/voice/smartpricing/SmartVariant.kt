/*
 * One stored price option, ranked by usageCount when variants are listed.
 */
package com.galrono.voice.smartpricing

import com.google.firebase.Timestamp

data class SmartVariant(
    val price: Double = 0.0,
    val usageCount: Int = 0,
    val lastUsed: Timestamp? = null
)
