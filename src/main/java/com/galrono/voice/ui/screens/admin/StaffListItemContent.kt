/*
 * Draws one entry of a staff list, picked by index from items. The chosen AppUser is turned into a
 * StaffMember shown by StaffCard. When userRole is "admin", a status switch and a remove button
 * are laid over the card's top-right corner. Their handlers come from staffStatusToggle and
 * deleteStaffClick, which receive the shared coroutine scope, repository and user. A 20dp spacer
 * follows every entry.
 */
package com.galrono.voice.ui.screens.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RemoveCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.unit.dp
import com.galrono.voice.components.StaffCard
import com.galrono.voice.models.AppUser
import com.galrono.voice.models.StaffMember
import com.galrono.voice.repository.FirebaseRepository
import com.galrono.voice.ui.theme.DeepBlack
import com.galrono.voice.ui.theme.ErrorRed
import com.galrono.voice.ui.theme.NeonCyan
import kotlinx.coroutines.CoroutineScope

class StaffListItemContent(
    private val items: List<AppUser>,
    private val userRole: String,
    private val coroutineScope: CoroutineScope,
    private val repository: FirebaseRepository
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must be within items, or this lookup throws.
        val user = items[index]
        Box(modifier = Modifier.fillMaxWidth()) {
            // Only the exact status "disabled" counts as off; any other value, including an empty
            // one, is treated as enabled.
            val isEnabled = user.status != "disabled"

            // The name falls back from nickname to name, then to "Staff " plus the first four uid
            // characters, so uid "abc123" gives "Staff abc1". toInt() drops any fractional part of
            // the salary.
            StaffCard(
                member = StaffMember(
                    id = user.uid,
                    name = user.nickname.ifEmpty { user.name.ifEmpty { "Staff ${user.uid.take(4)}" } },
                    role = "STAFF • ₹${user.monthlySalary.toInt()}/mo",
                    status = if (isEnabled) "ACTIVE" else "DISABLED",
                    avatarEmoji = if (isEnabled) "👨🏽‍💻" else "🚫",
                    performance = if (isEnabled) "Online" else "Access Revoked",
                    mobile = user.mobile
                )
            )
            
            // ONLY show controls if Admin
            if (userRole == "admin") {
                // Aligned TopEnd inside the Box, the controls overlay the card rather than sitting
                // below it.
                Row(
                    modifier = Modifier.align(Alignment.TopEnd).padding(8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Switch(
                        checked = isEnabled,
                        onCheckedChange = remember(coroutineScope, repository, user) {
                            staffStatusToggle(coroutineScope, repository, user)
                        },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = DeepBlack,
                            checkedTrackColor = NeonCyan
                        ),
                        modifier = Modifier.scale(0.7f)
                    )
                    
                    IconButton(
                        onClick = remember(coroutineScope, repository, user) {
                            deleteStaffClick(coroutineScope, repository, user)
                        }
                    ) {
                        Icon(Icons.Default.RemoveCircle, null, tint = ErrorRed)
                    }
                }
            }
        }
        // This sits outside the Box, so the gap follows every entry, whether or not admin controls
        // are shown.
        Spacer(modifier = Modifier.height(20.dp))
    }
}
