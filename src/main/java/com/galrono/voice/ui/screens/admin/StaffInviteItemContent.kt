/*
 * Renders one row of the staff list for a given index. A row whose invite is null emits nothing. A
 * row with an invite shows a StaffCard built from the invite's fields inside a Box. For the
 * "admin" role, a button is layered over the card's top-right corner, and its click handler comes
 * from deleteInviteClick. A spacer follows each invite row.
 */
package com.galrono.voice.ui.screens.admin

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galrono.voice.components.StaffCard
import com.galrono.voice.models.StaffInvite
import com.galrono.voice.models.StaffMember
import com.galrono.voice.repository.FirebaseRepository

import kotlinx.coroutines.CoroutineScope

/**
 * LazyColumn item content for the staff list: shows a pending invite card, and nothing
 * for entries without an invite. Admins also get an action button on each invite card.
 */
internal class StaffInviteItemContent(
    private val items: List<Pair<String, StaffInvite?>>,
    private val userRole: String,
    private val scope: CoroutineScope,
    private val repository: FirebaseRepository,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
            // index must lie within items, or the list lookup throws.
            val item = items[index]
            val id = item.first
            val invite = item.second
            
            // A null invite emits no card and no spacer, so the row takes no space.
            if (invite != null) {
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    // The name falls back to the email when the nickname is empty. The salary is
                    // truncated by toInt, so 12500.75 shows as ₹12500/mo. The id is cut to its
                    // first six characters, so "abcdef123" becomes "abcdef".
                    StaffCard(
                        member = StaffMember(
                            id = id.take(6),
                            name = invite.nickname.ifEmpty { invite.email },
                            phone = "PENDING • ₹${invite.monthlySalary.toInt()}/mo",
                            status = "INVITED",
                            avatarEmoji = "📩",
                            role = "Invited",
                            mobile = invite.mobile
                        )
                    )
                    // The exact string "admin" must match; any other role sees the card without
                    // the button.
                    if (userRole == "admin") {
                        // Keyed on scope, repository and id, so the click lambda is rebuilt only
                        // when one of them changes.
                        val onDeleteInvite = remember(scope, repository, id) {
                            deleteInviteClick(scope, repository, id)
                        }
                        // Box stacks its children, so aligning TopEnd places the button over the
                        // card's corner instead of below it.
                        IconButton(
                            onClick = onDeleteInvite,
                            modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)
                        ) {
                            pendingDeleteIcon()
                        }
                    }
                }
                Spacer(modifier = Modifier.height(20.dp))
            }
        }
}
