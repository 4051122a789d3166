// Stand-in for the app's billing backend, the Cloud Functions that RazorpayRepository calls
// (createTrialSubscription, cancelSubscription, syncSubscription): neither those functions nor
// Firebase's Android SDK can be reached from this build. It answers unpaid, and records no payment:
// - createTrialSubscription {planId, quantity, seats}: creates a subscription id ("sub_" + 14
//   characters) for the signed-in user, priced from the plan asked for (a plan of
//   com.galrono.voice.utils.SubscriptionPlans: its pricePerSeat * quantity, in paise), and records
//   it as razorpaySubscriptionId on users/{uid} when that document exists (an update: it never
//   creates a profile); answers {subscriptionId, amount}.
// - cancelSubscription: cancels the user's subscription if this backend created it for that user
//   and it is the one on the user's document; answers {success: true}, else {success: false}.
// - syncSubscription: nothing was paid, so nothing changes; answers {success: false}.
// Calls without a signed-in user fail UNAUTHENTICATED; unknown names fail NOT_FOUND.
package com.google.firebase.functions

import com.galrono.voice.utils.SubscriptionPlans
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

internal object BillingBackend {

    /** Open subscriptions this backend created: id -> uid of the user it was created for. */
    private val created = ConcurrentHashMap<String, String>()
    private val random = SecureRandom()

    fun call(name: String, data: Any?): Any? {
        if (name !in setOf("createTrialSubscription", "cancelSubscription", "syncSubscription")) {
            throw FirebaseFunctionsException("NOT_FOUND")
        }
        val uid = FirebaseAuth.getInstance().currentUser?.uid
            ?: throw FirebaseFunctionsException("UNAUTHENTICATED")
        return when (name) {
            "createTrialSubscription" -> createTrialSubscription(uid, data as? Map<*, *>)
            "cancelSubscription" -> mapOf("success" to cancelSubscription(uid))
            else -> mapOf("success" to false)
        }
    }

    private fun createTrialSubscription(uid: String, request: Map<*, *>?): Map<String, Any> {
        val planId = request?.get("planId") as? String
        val plan = listOf(SubscriptionPlans.ONE_SEAT, SubscriptionPlans.UNLIMITED).firstOrNull { it.planId == planId }
            ?: throw FirebaseFunctionsException("Unknown plan: $planId")
        val quantity = (request?.get("quantity") as? Number)?.toInt() ?: 1
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        val subscriptionId = "sub_" + (1..14).map { chars[random.nextInt(chars.length)] }.joinToString("")
        created[subscriptionId] = uid
        userDoc(uid).update("razorpaySubscriptionId", subscriptionId)
        return mapOf("subscriptionId" to subscriptionId, "amount" to plan.pricePerSeat * quantity * 100)
    }

    private fun cancelSubscription(uid: String): Boolean {
        val subscriptionId = userDoc(uid).get().result.getString("razorpaySubscriptionId") ?: return false
        return created.remove(subscriptionId, uid)
    }

    private fun userDoc(uid: String) = FirebaseFirestore.getInstance().collection("users").document(uid)
}
