/*
 * Suspends while the repository deletes the staff member keyed by the member's uid.
 */
package com.galrono.voice.ui.screens.admin

import com.galrono.voice.models.AppUser
import com.galrono.voice.repository.FirebaseRepository

suspend fun deleteStaffAction(repository: FirebaseRepository, member: AppUser) {
    repository.deleteStaff(member.uid)
}
