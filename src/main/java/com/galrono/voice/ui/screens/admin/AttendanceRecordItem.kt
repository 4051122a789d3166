/*
 * Draws one row of a lazy list of attendance records, picked by index from the list it holds. The
 * row's layout follows the caller's shared detailType state. "Deduction" shows a reason line, a
 * rupee amount and, for admins, an edit icon; any other value shows a colored status. Tapping
 * reads detailType and isAdmin, then writes selectedRecordForEdit and showEditDeductionDialog, in
 * that order, so state owned by the caller drives the editor.
 */
package com.galrono.voice.ui.screens.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galrono.voice.models.AttendanceRecord
import com.galrono.voice.ui.theme.MintGreen
import com.galrono.voice.ui.theme.NeonCyan
import java.text.SimpleDateFormat
import java.util.Locale

internal class AttendanceRecordItem(
    private val items: List<AttendanceRecord>,
    private val isAdmin: Boolean,
    private val detailType: MutableState<String>,
    private val selectedRecordForEdit: MutableState<AttendanceRecord?>,
    private val showEditDeductionDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        idx: Int
    ) {
        // idx must fall within items; an index outside the list throws IndexOutOfBoundsException.
        val record = items[idx]
        // Admins open the deduction editor by tapping a deduction record
        val onClick: () -> Unit = remember(
            isAdmin,
            record
        ) {
            {
                if (isAdmin && detailType.value == "Deduction") {
                    // The record is stored before the flag turns true, so it is already in place
                    // when the dialog flag is set.
                    selectedRecordForEdit.value = record
                    showEditDeductionDialog.value = true
                }
            }
        }
        Box(modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White.copy(alpha = 0.05f))
            .clickable(onClick = onClick)
            .padding(16.dp), contentAlignment = Alignment.TopStart) {
            Row(
                Modifier,
                Arrangement.Start,
                Alignment.CenterVertically
            ) {
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        formatDisplayDate(record.date),
                        color = Color.White,
                        fontWeight = FontWeight.Bold
                    )
                    // An empty reason hides the whole line rather than showing a bare "Reason: "
                    // label.
                    if (detailType.value == "Deduction" && record.deductionReason.length > 0) {
                        Text(
                            "Reason: ${record.deductionReason}",
                            color = NeonCyan.copy(alpha = 0.7f),
                            fontSize = 12.sp
                        )
                    }
                    // The time uses a 12-hour clock with an AM/PM marker in the device locale, so
                    // 14:05 appears as "02:05 PM"; a new formatter is built on every
                    // recomposition.
                    Text(
                        "Time: ${record.updatedAt.toDate().let { t -> SimpleDateFormat("hh:mm a", Locale.getDefault()).format(t) }}",
                        color = Color.Gray,
                        fontSize = 11.sp
                    )
                }
                if (detailType.value != "Deduction") {
                    Text(
                        record.status,
                        color = when {
                            // The matches are exact and case-sensitive, so "Late" or "present"
                            // both fall through to yellow.
                            record.status == "Present" -> MintGreen
                            record.status == "Absent" -> Color.Red
                            else -> Color.Yellow
                        },
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Black
                    )
                } else Text(
                    "-₹${record.deductionAmount.toInt()}",
                    color = Color.Red,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Black
                )
                if (isAdmin) {
                    // The icon appears under the same two conditions the click handler checks; for
                    // anyone else the row still reacts to taps but does nothing.
                    if (detailType.value == "Deduction") Icon(
                        Icons.Rounded.Edit,
                        null,
                        modifier = Modifier.size(16.dp).padding(start = 8.dp),
                        tint = Color.Gray
                    )
                }
            }
        }
    }
}
