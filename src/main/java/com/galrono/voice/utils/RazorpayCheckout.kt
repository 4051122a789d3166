/*
 * Opens the payment checkout for a subscription that already exists. It builds the options as JSON
 * from the app name, the caller's description and the subscription id, prefills the payer's
 * details from the profile, and shows the checkout over the given activity.
 */
package com.galrono.voice.utils

import android.app.Activity
import android.util.Log
import com.galrono.voice.R
import com.galrono.voice.models.AppUser
import com.razorpay.Checkout
import org.json.JSONObject

/**
 * Opens Razorpay's checkout for a subscription the backend has created. The result comes back to
 * the activity through PaymentResultWithDataListener (onPaymentSuccess / onPaymentError).
 */
object RazorpayCheckout {
    fun open(activity: Activity, subscriptionId: String, user: AppUser?, description: String) {
        // The key id is set before the try block, so any failure there is not caught or logged
        // here.
        val checkout = Checkout()
        // The key id is a setting (string resource razorpay_key_id), not a value in code.
        checkout.setKeyID(activity.getString(R.string.razorpay_key_id))

        try {
            val options = JSONObject()
            options.put("name", activity.getString(R.string.app_name))
            options.put("description", description)
            options.put("subscription_id", subscriptionId)

            // Prefilled from the profile; a null profile leaves the fields for the user to fill.
            val prefill = JSONObject()
            // Each missing field becomes an empty string. Values from a non-null profile, blank or
            // not, are passed as they are.
            prefill.put("name", user?.name ?: "")
            prefill.put("email", user?.email ?: "")
            prefill.put("contact", user?.mobile ?: "")
            options.put("prefill", prefill)

            // Any failure while building options or opening is logged and swallowed, so the caller
            // is not told that checkout did not open.
            checkout.open(activity, options)
        } catch (e: Exception) {
            Log.e("RazorpayDebug", "Error in starting Razorpay Checkout", e)
        }
    }
}
