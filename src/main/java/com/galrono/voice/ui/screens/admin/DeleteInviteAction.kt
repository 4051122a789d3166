/*
 * Suspends while the repository deletes the invite document identified by docId.
 */
package com.galrono.voice.ui.screens.admin

import com.galrono.voice.repository.FirebaseRepository

suspend fun deleteInviteAction(
    repository: FirebaseRepository,
    docId: String
) {
    repository.deleteInvite(docId)
}
