package com.galrono.voice.smartpricing

/**
 * Settings for smart pricing.
 */
data class SmartPricingSettings(
    val isEnabled: Boolean = false
)
