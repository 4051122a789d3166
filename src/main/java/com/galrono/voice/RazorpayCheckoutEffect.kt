/*
 * Opens Razorpay checkout once the subscription state is CheckoutReady, using its subscription id,
 * description and the possibly null user profile.
 */
package com.galrono.voice

import android.app.Activity
import androidx.compose.runtime.State
import com.galrono.voice.models.AppUser
import com.galrono.voice.utils.RazorpayCheckout
import com.galrono.voice.utils.SubscriptionUiState

fun rzpCheckoutLaunch(
    activity: MainActivity,
    rzpState: State<SubscriptionUiState>,
    userProfile: State<AppUser?>
) {
    if (rzpState.value is SubscriptionUiState.CheckoutReady) {
        // The explicit cast is needed because State.value is an interface property, which Kotlin
        // cannot smart-cast.
        val stateObj = rzpState.value as SubscriptionUiState.CheckoutReady
        val subId = stateObj.subscriptionId
        val desc = stateObj.description
        RazorpayCheckout.open(activity as Activity, subId, userProfile.value, desc)
        activity.razorpayViewModel.resetState()
    }
}
