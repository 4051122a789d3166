/*
 * Handles the invite-staff dialog submission. It first queries Firestore users by the entered
 * email and stops if any match has the admin role. Otherwise it asks the repository to invite the
 * person, or to add them directly when the current profile has an agent ID. Success closes the
 * dialog, clears all four input states and shows a short toast; failure shows the error.
 */
package com.galrono.voice.ui.screens.admin

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.galrono.voice.models.AppUser
import com.galrono.voice.repository.FirebaseRepository
import kotlinx.coroutines.tasks.await

suspend fun inviteStaffAction(
    repository: FirebaseRepository,
    context: Context,
    emailId: MutableState<String>,
    showInviteDialog: MutableState<Boolean>,
    userProfile: State<AppUser?>,
    mobileNumber: MutableState<String>,
    nickname: MutableState<String>,
    salary: MutableState<String>
) {
    val query = repository.firestore.collection("users")
        .whereEqualTo("email", emailId.value).get().await()

    // A match with any other role, or no match at all, lets the invite go ahead.
    val isTargetAnAdmin = query.documents.any { doc -> doc.getString("role") == "admin" }

    if (isTargetAnAdmin) {
        Toast.makeText(context, "Admins cannot be invited as staff", Toast.LENGTH_SHORT).show()
        // Closes the dialog but keeps the typed fields, unlike the success path.
        showInviteDialog.value = false
        return
    }

    val user = userProfile.value
    // Users with an agent ID add staff directly instead of sending an invite
    val isDemoMode = user?.agentId?.isNotEmpty() == true

    val result = repository.inviteStaff(
        mobileNumber.value,
        emailId.value,
        nickname.value,
        repository.currentUser?.uid ?: "unknown",
        salary.value.toDoubleOrNull() ?: 0.0,
        isDemoMode
    )

    if (result.isSuccess) {
        showInviteDialog.value = false
        mobileNumber.value = ""
        emailId.value = ""
        nickname.value = ""
        salary.value = ""
        val msg = if (isDemoMode) "Staff added immediately (Demo Mode)" else "Invite sent successfully!"
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    } else {
        // Failure leaves the dialog open and its fields intact; the long toast shows the exception
        // message when there is one.
        Toast.makeText(context, result.exceptionOrNull()?.message ?: "Failed to invite staff", Toast.LENGTH_LONG).show()
    }
}
