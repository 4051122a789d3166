/*
 * Builds the payroll report from AttendanceViewModel and AuthViewModel flows. Staff, monthly
 * attendance, the report month, the totals and the loading flag are collected as state, and the
 * month arrows move the month through shiftMonth into setReportMonth. A set of remembered states
 * (detail title, list, type, dialog flags and the record chosen for editing) is passed to
 * PayrollStaffItemContent and AttendanceRecordItem, and this composable reads them back to decide
 * which dialog to show. Deduction edits and deletions go back to the view model through
 * markAttendance.
 */
package com.galrono.voice.ui.screens.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galrono.voice.components.rupees
import com.galrono.voice.models.AttendanceRecord
import com.galrono.voice.ui.theme.DeepBlack
import com.galrono.voice.ui.theme.NeonCyan
import com.galrono.voice.viewmodels.AttendanceViewModel
import com.galrono.voice.viewmodels.AuthViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The month's payroll: per staff the present, absent and half days, deductions and net salary
 * (monthlySalary / 30 per present day, half for a half day, less deductions, floored at 0), with
 * the month's totals. Tapping a figure lists its dates; an admin edits or deletes a deduction
 * from the deduction list.
 */
@Composable
fun PayrollReportScreen(
    onNavigateBack: () -> Unit,
    viewModel: AttendanceViewModel,
    authViewModel: AuthViewModel
) {
    // This is null until a profile is loaded.
    val userProfile by authViewModel.currentUserProfile.collectAsState()
    val staffMembers by viewModel.staffMembers.collectAsState()
    // Kept as a State rather than delegated, because the State object itself is passed to
    // PayrollStaffItemContent.
    val monthlyAttendance = viewModel.monthlyAttendance.collectAsState()
    val reportMonth by viewModel.reportMonth.collectAsState()
    val totalPayable by viewModel.totalPayable.collectAsState()
    val paidAmount by viewModel.paidAmount.collectAsState()
    val pendingAmount by viewModel.pendingAmount.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    // Any role other than "staff" counts as admin. This includes a null profile, since null
    // differs from "staff", so admin controls show before the profile arrives.
    val isAdmin = userProfile?.role != "staff"

    // These dialog states are shared with the row builders. They live only as long as this screen
    // stays in composition.
    val detailTitle = remember { mutableStateOf("") }
    val detailList = remember { mutableStateOf<List<AttendanceRecord>>(emptyList()) }
    val detailType = remember { mutableStateOf("") }
    val showDetailDialog = remember { mutableStateOf(false) }
    val selectedRecordForEdit = remember { mutableStateOf<AttendanceRecord?>(null) }
    val showEditDeductionDialog = remember { mutableStateOf(false) }

    // Parses reportMonth as year and month. Locale.US keeps digit parsing independent of the
    // device locale.
    val monthFormat = SimpleDateFormat("yyyy-MM", Locale.US)
    // The label is the full month name and year in the device locale. When parse yields null, the
    // raw reportMonth string is shown.
    val monthLabel = monthFormat.parse(reportMonth)?.let { SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(it) } ?: reportMonth
    // Sets a Calendar to the parsed month and adds whole months, and Calendar carries over the
    // year. Shifting the twelfth month by +1 gives the first month of the next year. The Calendar
    // goes to setReportMonth, and nothing happens if parsing yields null.
    fun shiftMonth(by: Int) {
        monthFormat.parse(reportMonth)?.let { viewModel.setReportMonth(Calendar.getInstance().apply { time = it; add(Calendar.MONTH, by) }) }
    }

    // The date list dialog shows the records last placed in detailList, sorted ascending by date
    // on each recomposition.
    if (showDetailDialog.value) {
        val records = detailList.value.sortedBy { it.date }
        AlertDialog(
            onDismissRequest = { showDetailDialog.value = false },
            title = { Text(detailTitle.value, color = Color.White, fontWeight = FontWeight.Bold) },
            text = {
                if (records.isEmpty()) {
                    Text("No dates this month", color = Color.Gray)
                } else {
                    // The height is capped at 400dp, so a long month scrolls inside the dialog
                    // instead of growing past the screen.
                    LazyColumn(modifier = Modifier.heightIn(max = 400.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Records are keyed by id, which lazy lists require to be unique within
                        // the list. Each row is built by AttendanceRecordItem from the same sorted
                        // records and the shared edit states.
                        items(
                            count = records.size,
                            key = RecordItemsKey({ it.id }, records),
                            contentType = RecordItemsDefaultContentType
                        ) { index ->
                            AttendanceRecordItem(records, isAdmin, detailType, selectedRecordForEdit, showEditDeductionDialog)(this, index)
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showDetailDialog.value = false }, content = PayrollReportScreenSingletons.closeLabel) },
            containerColor = Color(0xFF1A1A1A)
        )
    }

    // UPDATE stores the new amount and reason on the record's own staff and date; DELETE clears
    // the deduction and keeps the day's status. Both close the date list, which would be stale.
    val editRecord = selectedRecordForEdit.value
    // The dialog needs both the flag and a chosen record. Copying the record into a local lets it
    // smart-cast to non-null.
    if (showEditDeductionDialog.value && editRecord != null) {
        // remember is keyed on the record, so choosing another record reinitialises both fields
        // from that record.
        var amount by remember(editRecord) { mutableStateOf(amountInput(editRecord.deductionAmount)) }
        var reason by remember(editRecord) { mutableStateOf(editRecord.deductionReason) }
        // Clears both the flag and the selection, so a later open cannot reuse a stale record.
        val close = {
            showEditDeductionDialog.value = false
            selectedRecordForEdit.value = null
        }
        val fieldColors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White, focusedBorderColor = NeonCyan)
        AlertDialog(
            onDismissRequest = close,
            title = PayrollReportScreenSingletons.editDeductionTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The record's date is shown through formatDisplayDate above the editable
                    // fields.
                    Text(formatDisplayDate(editRecord.date), color = Color.Gray, fontSize = 12.sp)
                    // The decimal keyboard is only a hint, and any text can still be typed, which
                    // is why the amount falls back to 0.0.
                    OutlinedTextField(
                        value = amount,
                        onValueChange = { amount = it },
                        label = PayrollReportScreenSingletons.amountLabel,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        modifier = Modifier.fillMaxWidth(),
                        colors = fieldColors
                    )
                    OutlinedTextField(
                        value = reason,
                        onValueChange = { reason = it },
                        label = PayrollReportScreenSingletons.reasonLabel,
                        modifier = Modifier.fillMaxWidth(),
                        colors = fieldColors
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.markAttendance(editRecord.staffId, editRecord.status, amount.toDoubleOrNull() ?: 0.0, reason, editRecord.date)
                    close()
                    showDetailDialog.value = false
                }, content = PayrollReportScreenSingletons.updateLabel)
            },
            dismissButton = {
                TextButton(onClick = {
                    viewModel.markAttendance(editRecord.staffId, editRecord.status, 0.0, "", editRecord.date)
                    close()
                    showDetailDialog.value = false
                }, content = PayrollReportScreenSingletons.deleteLabel)
            },
            containerColor = Color(0xFF1A1A1A)
        )
    }

    // Built on every recomposition with the latest staff list and the shared dialog states, which
    // it can write on tap.
    val staffItemContent = PayrollStaffItemContent(
        staffMembers, monthlyAttendance, detailTitle, detailList, detailType, showDetailDialog
    )

    Box(modifier = Modifier.fillMaxSize().background(DeepBlack)) {
        // A decorative radial glow, 500dp wide and shifted past the top-end corner so that only
        // part of it shows.
        Box(
            modifier = Modifier
                .size(500.dp)
                .align(Alignment.TopEnd)
                .offset(x = 100.dp, y = (-100).dp)
                .background(Brush.radialGradient(colors = listOf(NeonCyan.copy(alpha = 0.12f), Color.Transparent)))
        )

        // Items are spaced 12dp apart, with extra bottom padding so the last staff row clears the
        // screen edge.
        LazyColumn(
            modifier = Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 20.dp),
            contentPadding = PaddingValues(top = 16.dp, bottom = 48.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onNavigateBack, content = PayrollReportScreenSingletons.backIcon)
                    Column {
                        Text("Payroll Report", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = Color.White)
                        Text("Salary by attendance and deductions.", color = Color.Gray, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
            // The progress bar is its own list item and shows only while isLoading is true.
            if (isLoading) {
                item { LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = NeonCyan) }
            }

            // Month choice
            item {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color.White.copy(alpha = 0.05f))
                        .padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Moves the report one month back. The label and data follow once reportMonth
                    // emits the new value.
                    IconButton(onClick = { shiftMonth(-1) }) {
                        Icon(Icons.AutoMirrored.Rounded.KeyboardArrowLeft, "Previous month", tint = NeonCyan)
                    }
                    Text(monthLabel, color = Color.White, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, modifier = Modifier.weight(1f))
                    IconButton(onClick = { shiftMonth(1) }) {
                        Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, "Next month", tint = NeonCyan)
                    }
                }
            }

            // Totals
            item {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color.White.copy(alpha = 0.05f))
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // The three totals come straight from the view model and are only formatted
                    // here by rupees.
                    UsageItem("Total Payable", rupees(totalPayable))
                    UsageItem("Paid", rupees(paidAmount))
                    UsageItem("Pending", rupees(pendingAmount))
                }
            }

            item { Text("STAFF", color = NeonCyan, fontSize = 12.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(top = 8.dp)) }
            // With no staff, a fixed label replaces the list.
            if (staffMembers.isEmpty()) {
                item(content = ComposableSingletons.emptyStaffLabel)
            } else {
                // Staff rows are keyed by uid, which must be unique within the list, and their
                // content type comes from StaffItemsContentType.
                items(
                    count = staffMembers.size,
                    key = StaffItemsKey({ it.uid }, staffMembers),
                    contentType = StaffItemsContentType(StaffItemsDefaultContentType, staffMembers)
                ) { index ->
                    staffItemContent(this, index)
                }
            }
        }
    }
}
