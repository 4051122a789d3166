/*
 * Holds a staff member's profile as plain values, all of them strings.
 */
package com.galrono.voice.models

/**
 * Every parameter has a default, so it can be built with no arguments; hours is kept as text such
 * as "0h".
 */
data class StaffMember(
    val id: String = "",
    val name: String = "",
    val role: String = "staff",
    val status: String = "active",
    val avatarEmoji: String = "👤",
    val hours: String = "0h",
    val mentor: String = "",
    val voiceCommands: String = "UNLIMITED",
    val email: String = "",
    val mobile: String = "",
    val phone: String = "",
    val performance: String = ""
)
