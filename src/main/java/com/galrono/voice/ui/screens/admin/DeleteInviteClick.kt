/*
 * Returns a no-argument click callback that launches the invite deletion in the given scope, so
 * the click returns without waiting.
 */
package com.galrono.voice.ui.screens.admin

import com.galrono.voice.repository.FirebaseRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun deleteInviteClick(
    scope: CoroutineScope,
    repository: FirebaseRepository,
    docId: String
): () -> Unit = {
    scope.launch {
        deleteInviteAction(repository, docId)
    }
}
