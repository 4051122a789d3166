/*
 * Returns a click callback that launches deletion of the captured member in the given scope; each
 * click launches again.
 */
package com.galrono.voice.ui.screens.admin

import com.galrono.voice.models.AppUser
import com.galrono.voice.repository.FirebaseRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun deleteStaffClick(
    scope: CoroutineScope,
    repository: FirebaseRepository,
    member: AppUser
): () -> Unit = {
    scope.launch {
        deleteStaffAction(repository, member)
    }
}
