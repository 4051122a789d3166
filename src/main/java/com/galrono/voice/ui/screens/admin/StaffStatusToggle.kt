/*
 * Returns a callback for a status switch that launches a coroutine setting the captured member
 * active or disabled by the toggled value.
 */
package com.galrono.voice.ui.screens.admin

import com.galrono.voice.models.AppUser
import com.galrono.voice.repository.FirebaseRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun staffStatusToggle(
    scope: CoroutineScope,
    repository: FirebaseRepository,
    member: AppUser
): (Boolean) -> Unit = { isActive: Boolean ->
    scope.launch {
        setStaffStatusAction(repository, member, isActive)
    }
}
