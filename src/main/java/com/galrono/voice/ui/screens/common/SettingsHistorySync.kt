package com.galrono.voice.ui.screens.common

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.galrono.voice.models.AppUser
import com.galrono.voice.smartpricing.SmartPricingManager

internal class SettingsHistorySync(
    private val manager: SmartPricingManager,
    private val isSyncing: MutableState<Boolean>,
    private val userProfile: State<AppUser?>,
) {
    suspend operator fun invoke() {
        isSyncing.value = true
        val user = userProfile.value
        // Staff accounts sync against their store; owners use their own uid.
        val ownerId = user?.let { if (it.role == "staff") it.storeId else it.uid }.orEmpty()
        // Reset even when the sync fails or is cancelled, so the screen can sync again.
        try {
            manager.syncFromHistory(ownerId)
        } finally {
            isSyncing.value = false
        }
    }
}
