/*
 * Shows a pending checkout error as a long toast, then clears it so a later call with the same
 * state does not repeat it.
 */
package com.galrono.voice

import android.widget.Toast
import androidx.compose.runtime.State
import com.galrono.voice.viewmodels.VoiceBillingViewModel

fun errorToast(
    checkoutError: State<String?>,
    activity: MainActivity,
    sharedViewModel: VoiceBillingViewModel
) {
    val err = checkoutError.value
    if (err != null) {
        Toast.makeText(activity, "Error: $err", Toast.LENGTH_LONG).show()
        sharedViewModel.clearCheckoutError()
    }
}
