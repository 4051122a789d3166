/*
 * On checkout success, resets the flag before navigating so a repeat call does not navigate again,
 * then reopens live billing in place of its old entry.
 */
package com.galrono.voice

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.galrono.voice.viewmodels.VoiceBillingViewModel

fun checkoutNav(
    sharedViewModel: VoiceBillingViewModel,
    navController: NavHostController,
    checkoutSuccess: State<Boolean>
) {
    if (checkoutSuccess.value) {
        sharedViewModel.resetCheckoutSuccess()
        navController.navigate("live_billing") {
            popUpTo("live_billing") { inclusive = true }
        }
    }
}
