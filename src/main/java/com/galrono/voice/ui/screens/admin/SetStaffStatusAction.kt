/*
 * Maps the active flag to the status string, "active" or "disabled", and updates the member's
 * record by uid.
 */
package com.galrono.voice.ui.screens.admin

import com.galrono.voice.models.AppUser
import com.galrono.voice.repository.FirebaseRepository

suspend fun setStaffStatusAction(
    repository: FirebaseRepository,
    member: AppUser,
    isActive: Boolean
) {
    repository.updateStaffStatus(member.uid, if (isActive) "active" else "disabled")
}
