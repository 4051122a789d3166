/*
 * Firestore user record that holds profile, subscription, capability and billing fields, plus one
 * check for whether the subscription counts as active. Every constructor parameter has a default,
 * so a no-argument constructor exists for Firestore deserialization. The @PropertyName annotations
 * pin the stored field names, which matters for Boolean fields whose names begin with "is".
 */
package com.galrono.voice.models

import com.google.firebase.Timestamp
import com.google.firebase.firestore.PropertyName

data class AppUser(
    val uid: String = "",
    val role: String = "admin",
    val mobile: String = "",
    val email: String = "",
    val name: String = "",
    val nickname: String = "",
    val businessName: String = "",
    val gstNumber: String = "",
    val address: String = "",
    val status: String = "active",
    val storeId: String = "",
    val joinedAt: Timestamp? = null,
    val monthlySalary: Double = 0.0,
    val dailyWage: Double = 0.0,
    
    // Subscription & Premium
    @JvmField @PropertyName("isPremium") var isPremium: Boolean = false,
    @get:PropertyName("subscriptionStatus") @set:PropertyName("subscriptionStatus") var subscriptionStatus: String = "FREE_TRIAL",
    var trialStartDate: Timestamp? = null,
    var trialEndDate: Timestamp? = null,
    var premiumExpiry: Timestamp? = null,
    var razorpaySubscriptionId: String = "",
    var razorpayCustomerId: String = "",
    
    // Capabilities
    @JvmField @PropertyName("staffManagementEnabled") var staffManagementEnabled: Boolean = false,
    @JvmField @PropertyName("voiceBillingEnabled") var voiceBillingEnabled: Boolean = true,
    @JvmField @PropertyName("smartPricingEnabled") var smartPricingEnabled: Boolean = false,
    @get:PropertyName("seatPurchased") @set:PropertyName("seatPurchased") var seatPurchased: Int = 1,
    
    // Billing Metadata
    var selectedPlan: String = "",
    var monthlyPrice: Double = 0.0,
    @JvmField @PropertyName("trialActive") var trialActive: Boolean = false,
    @JvmField @PropertyName("autoRenew") var autoRenew: Boolean = true,
    var nextBillingDate: Timestamp? = null,
    var staffCount: Int = 0,
    var qrCodeUrl: String = "",
    @JvmField @PropertyName("freeTrialUsed") var freeTrialUsed: Boolean = false,
    @JvmField @PropertyName("hasSeenTrialPopup") var hasSeenTrialPopup: Boolean = false,
    
    var createdAt: Timestamp? = null,
    var updatedAt: Timestamp? = null,
    var agentId: String = "",
    var referredBy: String = "",
    var referralCode: String = "",
    @JvmField @PropertyName("referralLocked") var referralLocked: Boolean = false,
    var staffCode: String = "",
    
    @JvmField @PropertyName("trialUsed") var trialUsed: Boolean = false,
    var trialExpiry: Timestamp? = null,
    var lastInvoiceNumber: Long = 10052099L
) {
    // Returns true on the first check that passes: the premium flag, then a recognised status,
    // then a cancelled plan still inside its paid period, then a trial flag with a future end
    // date, and finally any future premiumExpiry.
    fun isSubscriptionActive(): Boolean {
        // The time is read once so every comparison uses the same instant, and only whole seconds
        // are compared.
        val now = Timestamp.now()
        if (isPremium) return true
        
        // The list mixes cases, so the status is tried both lowercased and uppercased: "Trial"
        // matches "trial", and "premium_active" matches "PREMIUM_ACTIVE". The default status
        // "FREE_TRIAL" passes here whatever the trial dates are.
        val activeStatuses = listOf("ACTIVE", "PREMIUM_ACTIVE", "FREE_TRIAL", "TRIAL", "active", "trial")
        val currentStatus = subscriptionStatus.lowercase()
        if (activeStatuses.contains(currentStatus) || activeStatuses.contains(subscriptionStatus.uppercase())) return true

        // Fallback check: if it's cancelled but still within the paid period
        if (subscriptionStatus.uppercase().contains("CANCELLED") && (premiumExpiry?.seconds ?: 0) > now.seconds) return true

        // Fallback check: if trial is active but end date valid
        if (trialActive && (trialEndDate?.seconds ?: 0) > now.seconds) return true

        // A null expiry becomes 0, so it never counts as later than now.
        return (premiumExpiry?.seconds ?: 0) > now.seconds
    }
}
