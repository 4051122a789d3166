/*
 * Renders the attendance and payroll rows of the staff screens as stateless composables. Every
 * figure, status and permission flag comes in as a parameter, and every tap leaves through a
 * callback, so the caller owns all state and recomposes the row after it changes. statusColor maps
 * a status string to the colour shared by the status label and the mark buttons, and
 * attendanceStatuses fixes which strings those buttons can send back. StaffSalaryCard only lays
 * out the figures it is given and does no arithmetic of its own.
 */
package com.galrono.voice.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galrono.voice.models.AppUser
import com.galrono.voice.ui.theme.MintGreen
import com.galrono.voice.ui.theme.NeonCyan

/**
 * The statuses the attendance screens write, in the order the row offers them.
 */
private val attendanceStatuses = listOf("Present", "Half Day", "Absent")

/**
 * The match is exact and case-sensitive: "Present" is mint, "Absent" red and a missing status
 * gray, while every other string, "Half Day" included, is yellow, so "present" in lower case would
 * also show yellow.
 */
private fun statusColor(status: String?): Color = when (status) {
    "Present" -> MintGreen
    "Absent" -> Color.Red
    null -> Color.Gray
    else -> Color.Yellow
}

/**
 * One staff member's attendance for the selected day. The mark buttons and the deduction button
 * show only when isAdmin is true (the caller passes whether this user may mark this row);
 * onMarkAttendance receives "Present", "Half Day" or "Absent".
 */
@Composable
fun StaffAttendanceRow(
    name: String,
    role: String,
    status: String?,
    lastBillingTime: String?,
    deductionAmount: Double,
    isAdmin: Boolean,
    onMarkAttendance: (String) -> Unit,
    onAddDeduction: () -> Unit
) {
    // Clip comes before background and border, so the 5% white fill and the hairline border both
    // follow the 16dp rounded corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White.copy(alpha = 0.05f))
            .border(0.5.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(16.dp))
            .padding(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(40.dp).clip(CircleShape).background(NeonCyan.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center
            ) {
                // take(1) on an empty name gives an empty string, so the circle is drawn without a
                // letter; a name starting with "k" shows "K".
                Text(name.take(1).uppercase(), color = NeonCyan, fontWeight = FontWeight.Black)
            }
            Spacer(Modifier.width(12.dp))
            // Weight 1f gives this column all the width left after the avatar and the status
            // column, which pushes the status to the right edge; a long name is cut to one line
            // with an ellipsis.
            Column(Modifier.weight(1f)) {
                Text(name, color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(role, color = Color.Gray, fontSize = 11.sp)
                // The auto line appears only when a last billing time is supplied, and that string
                // is printed as given, without reformatting.
                if (lastBillingTime != null) {
                    Text("Auto • last bill $lastBillingTime", color = NeonCyan.copy(alpha = 0.7f), fontSize = 11.sp)
                }
            }
            Column(horizontalAlignment = Alignment.End) {
                // A null status reads "Not marked" and takes the gray from statusColor(null).
                Text(status ?: "Not marked", color = statusColor(status), fontSize = 13.sp, fontWeight = FontWeight.Black)
                // The deduction shows only when it is positive, and toInt drops the fraction
                // instead of rounding, so 250.9 appears as "-₹250".
                if (deductionAmount > 0.0) {
                    Text("-₹${deductionAmount.toInt()}", color = Color.Red, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        // Without admin rights the row only displays: it has no mark buttons and no deduction
        // button, so neither callback can fire.
        if (isAdmin) {
            Spacer(Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each option gets an equal weighted share of the row, which leaves the 32dp
                // deduction button at the end; an option counts as selected only when status
                // equals it exactly.
                attendanceStatuses.forEach { option ->
                    val selected = status == option
                    // The click has no selected check, so tapping the option already chosen calls
                    // onMarkAttendance again with the same value.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (selected) statusColor(option).copy(alpha = 0.2f) else Color.White.copy(alpha = 0.04f))
                            .border(1.dp, if (selected) statusColor(option) else Color.White.copy(alpha = 0.1f), RoundedCornerShape(10.dp))
                            .clickable { onMarkAttendance(option) }
                            .padding(vertical = 8.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(option, color = if (selected) statusColor(option) else Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
                // The semantics modifier gives the button its spoken label, because the shared add
                // icon has a null content description.
                IconButton(onClick = onAddDeduction, modifier = Modifier.size(32.dp).semantics { contentDescription = "Add deduction" }) {
                    AttendanceComponentsSingletons.addIcon()
                }
            }
        }
    }
}

/**
 * One tappable figure of the salary card. The caller's modifier (a weight in StaffSalaryCard)
 * comes first, then clip before background and clickable, so the tinted fill and the touch ripple
 * both stay inside the 12dp rounded shape.
 */
@Composable
private fun SalaryStat(label: String, value: String, color: Color, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(color.copy(alpha = 0.08f))
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(value, color = color, fontSize = 16.sp, fontWeight = FontWeight.Black)
        Text(label, color = Color.Gray, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * One staff member's month in the payroll report: the day counts and the deduction total open
 * their date lists through the four callbacks.
 */
@Composable
fun StaffSalaryCard(
    staff: AppUser,
    presentDays: Int,
    absentDays: Int,
    halfDays: Int,
    totalDeduction: Double,
    netSalary: Double,
    onPresentClick: () -> Unit,
    onAbsentClick: () -> Unit,
    onHalfDayClick: () -> Unit,
    onDeductionClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Color.White.copy(alpha = 0.05f))
            .border(0.5.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(20.dp))
            .padding(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // An empty nickname falls back to the full name; a nickname made only of spaces
                // does not, because ifEmpty checks only the length.
                Text(staff.nickname.ifEmpty { staff.name }, color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The salary line is formatted with Locale.US, so its digits stay ASCII and
                // ungrouped whatever the device language.
                Text("Salary ₹${String.format(java.util.Locale.US, "%.0f", staff.monthlySalary)} / month", color = Color.Gray, fontSize = 11.sp)
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SalaryStat("PRESENT", presentDays.toString(), MintGreen, onPresentClick, Modifier.weight(1f))
            SalaryStat("ABSENT", absentDays.toString(), Color.Red, onAbsentClick, Modifier.weight(1f))
            SalaryStat("HALF DAY", halfDays.toString(), Color.Yellow, onHalfDayClick, Modifier.weight(1f))
            // The deduction total is truncated by toInt, so 120.8 shows as "₹120".
            SalaryStat("DEDUCTIONS", "₹${totalDeduction.toInt()}", Color.Red, onDeductionClick, Modifier.weight(1f))
        }
        Spacer(Modifier.height(12.dp))
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("NET SALARY", color = Color.Gray, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // The net salary is rounded half up to whole rupees with Locale.US, so 18450.5 prints
            // as "18451".
            Text("₹${String.format(java.util.Locale.US, "%.0f", netSalary)}", color = NeonCyan, fontSize = 20.sp, fontWeight = FontWeight.Black)
        }
    }
}
