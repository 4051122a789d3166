/*
 * Draws one attendance deduction as a card inside a lazy list, finding the record by index in the
 * list the object was built with. The display name is matched from the current staff state, and
 * the time comes from the record's update timestamp. For admins, an edit button puts the record
 * into the shared editing state and then sets the dialog flag, so any reader of that flag also
 * finds the record to edit.
 */
package com.galrono.voice.ui.screens.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galrono.voice.models.AppUser
import com.galrono.voice.models.AttendanceRecord
import com.galrono.voice.ui.theme.NeonCyan
import java.text.SimpleDateFormat
import java.util.Locale

class DeductionItemContent(
    private val items: List<AttendanceRecord>,
    private val staffMembers: State<List<AppUser>>,
    private val isAdmin: Boolean,
    private val editingDeduction: MutableState<AttendanceRecord?>,
    private val showManualDeductionDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; an index outside the list throws
        // IndexOutOfBoundsException.
        val attendance = items[index]
        // Reading the state value here makes the item recompose when the staff list changes.
        val currentStaffMembers = staffMembers.value
        // The first staff entry whose uid equals the record's staffId wins; with no match this is
        // null.
        val staffMember = currentStaffMembers.firstOrNull { it.uid == attendance.staffId }
        // A non-empty nickname is preferred; an empty nickname falls back to name, and a missing
        // staff entry shows "Unknown".
        val staffName = staffMember?.let { it.nickname.ifEmpty { it.name } } ?: "Unknown"
        // Twelve-hour time with an AM/PM marker in the default locale, so 14:05 shows as "02:05
        // PM"; a new formatter is built on each call.
        val formattedTime = SimpleDateFormat(
            "hh:mm a",
            Locale.getDefault(),
        ).format(attendance.updatedAt.toDate())

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Color.White.copy(alpha = 0.05f))
                .border(0.5.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(16.dp))
                .padding(16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1 lets the text column take the leftover width, keeping the amount and
                // edit button at the right edge.
                Column(Modifier.weight(1f)) {
                    Text(staffName, color = Color.White, fontWeight = FontWeight.Bold)
                    Text(
                        text = "${formatDisplayDate(attendance.date)} • $formattedTime",
                        color = Color.Gray,
                        fontSize = 11.sp,
                    )
                    // The reason line is left out when the reason is empty.
                    if (attendance.deductionReason.isNotEmpty()) {
                        Text(
                            text = "Reason: ${attendance.deductionReason}",
                            color = NeonCyan.copy(alpha = 0.7f),
                            fontSize = 12.sp,
                        )
                    }
                }
                // The amount goes through toInt, so a fractional value such as 150.75 shows as
                // "-₹150".
                Text(
                    text = "-₹${attendance.deductionAmount.toInt()}",
                    color = Color.Red,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Black,
                )
                // Only admins get the spacer and the edit button.
                if (isAdmin) {
                    Spacer(Modifier.width(8.dp))
                    // The record is stored before the flag is raised, so the dialog shown by the
                    // flag has the record to edit.
                    IconButton(onClick = {
                        editingDeduction.value = attendance
                        showManualDeductionDialog.value = true
                    }) {
                        Icon(Icons.Default.Edit, null, tint = NeonCyan)
                    }
                }
            }
        }
    }
}
