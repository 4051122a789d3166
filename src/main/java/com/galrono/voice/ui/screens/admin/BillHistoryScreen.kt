/*
 * Shows a store's saved bills, lets the user narrow them by a search or a date range, opens one
 * bill's details and prints it again. A first effect resolves the store ID and the profile used to
 * head receipts. A second effect, keyed on the store ID, search text and range, runs the matching
 * Firestore read, then filters and sorts the result into the bills list. The body shows a spinner,
 * an empty message or the list from that state. Tapping a row sets the selected bill, which opens
 * the details dialog, and its button hands the bill to reprintBill.
 */
package com.galrono.voice.ui.screens.admin

import android.content.Context
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.AutoGraph
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.DateRange
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.galrono.voice.components.BottomNavBar
import com.galrono.voice.components.CinematicBackground
import com.galrono.voice.components.DateRangePickerDialog
import com.galrono.voice.components.pickedDaysToLocalRange
import com.galrono.voice.components.GlassCard
import com.galrono.voice.models.AppUser
import com.galrono.voice.models.FinalBill
import com.galrono.voice.repository.FirebaseRepository
import com.galrono.voice.ui.theme.BorderWhite
import com.galrono.voice.ui.theme.DeepBlack
import com.galrono.voice.ui.theme.MutedText
import com.galrono.voice.ui.theme.NeonCyan
import com.galrono.voice.utils.ExportUtils
import com.google.firebase.Timestamp
import com.google.firebase.firestore.Query
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.tasks.await

/**
 * Always uses Locale.US so the decimal separator is a dot whatever the device language, and rounds
 * to two places; for example 99.999 becomes "100.00" and 12.5 becomes "12.50".
 */
private fun amount(value: Double) = String.format(Locale.US, "%.2f", value)

/**
 * The opt-in is needed because rememberDateRangePickerState is an experimental Material3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BillHistoryScreen(
    onNavigateBack: () -> Unit,
    onNavigateTo: (String) -> Unit,
    userRole: String?,
    hasStaffManagement: Boolean,
    isVoiceBillingEnabled: Boolean,
    repository: FirebaseRepository
) {
    val context = LocalContext.current
    // Stays empty until the first effect resolves the store, and the bill lookup effect does
    // nothing while it is empty.
    var storeId by remember { mutableStateOf("") }
    var storeProfile by remember { mutableStateOf<AppUser?>(null) }
    var bills by remember { mutableStateOf<List<FinalBill>>(emptyList()) }
    // Starts true so a spinner shows before the store lookup has finished.
    var isLoading by remember { mutableStateOf(true) }
    var searchQuery by remember { mutableStateOf("") }
    // Start and end millis, both inclusive; null shows the latest bills.
    var dateRange by remember { mutableStateOf<Pair<Long, Long>?>(null) }
    var showDatePicker by remember { mutableStateOf(false) }
    var selectedBill by remember { mutableStateOf<FinalBill?>(null) }
    // Held here rather than inside the dialog, so a reopened picker still shows the last
    // selection.
    val dateRangePickerState = rememberDateRangePickerState()
    // Both formatters are remembered so they are not rebuilt on every recomposition, and they
    // follow the device locale, unlike amount.
    val dayFormat = remember { SimpleDateFormat("dd MMM yyyy", Locale.getDefault()) }
    val timeFormat = remember { SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()) }

    // Staff see their store's bills and everyone else their own, as in the dashboard. The store
    // owner's profile heads a reprinted receipt.
    LaunchedEffect(Unit) {
        try {
            // A missing profile leaves user null, which makes the user neither staff nor the
            // holder of a store ID.
            val user = repository.getUserProfile()?.toObject(AppUser::class.java)
            val isStaff = user?.role == "staff"
            // isStaff can only be true when user is non-null, so the !! holds; for staff, the
            // owner's document at users/{storeId} supplies the receipt header.
            storeProfile = if (isStaff) repository.firestore.collection("users").document(user!!.storeId).get().await().toObject(AppUser::class.java) else user
            // If the owner read above throws, this line is skipped and storeId stays empty.
            storeId = (if (isStaff) user?.storeId else user?.uid).orEmpty()
        } catch (e: Exception) {
            Log.e("BILL_HISTORY", "Store lookup failed: ${e.message}")
        }
        // The lookup effect returns early on an empty store ID and would never clear the flag, so
        // without this the spinner would spin forever.
        if (storeId.isEmpty()) isLoading = false
    }

    // A search looks up name, bill ID, invoice name and phone prefixes; otherwise the picked range
    // or the latest bills are read. A new query, range or store cancels the previous lookup.
    LaunchedEffect(storeId, searchQuery, dateRange) {
        if (storeId.isEmpty()) return@LaunchedEffect
        isLoading = true
        // Copied to a local so it can be smart-cast to non-null inside the filter lambda, and so
        // it stays fixed for this run.
        val range = dateRange
        // A search takes precedence over a range; searching "ravi" with a range set runs the name
        // search and relies on the filter below to drop bills outside the range.
        val query = when {
            searchQuery.isNotBlank() -> repository.searchBillsByName(storeId, searchQuery.trim())
            // Both bounds are inclusive, matching the range's stored meaning, and newest bills
            // come first.
            range != null -> repository.firestore.collection("bills")
                .whereEqualTo("storeId", storeId)
                .whereGreaterThanOrEqualTo("timestamp", Timestamp(Date(range.first)))
                .whereLessThanOrEqualTo("timestamp", Timestamp(Date(range.second)))
                .orderBy("timestamp", Query.Direction.DESCENDING)
            else -> repository.getRecentBills(storeId)
        }
        // Any failure clears the list, so the empty-state message shows instead of the previous
        // results.
        bills = try {
            // Search results come unordered, and a search within a range keeps only the range.
            query.get().await().toObjects(FinalBill::class.java)
                .filter { range == null || it.timestamp.toDate().time in range.first..range.second }
                .sortedByDescending { it.timestamp }
        } catch (e: Exception) {
            Log.e("BILL_HISTORY", "Bill lookup failed: ${e.message}")
            emptyList()
        }
        // Reached after both success and failure, so the spinner always stops once a lookup
        // finishes.
        isLoading = false
    }

    // The dialog is composed only while the flag is set, and both dismiss and confirm clear it.
    if (showDatePicker) {
        DateRangePickerDialog(
            state = dateRangePickerState,
            onDismiss = { showDatePicker = false },
            onConfirm = {
                val start = dateRangePickerState.selectedStartDateMillis
                val end = dateRangePickerState.selectedEndDateMillis
                if (start != null && end != null) dateRange = pickedDaysToLocalRange(start, end)
                showDatePicker = false
            }
        )
    }

    // The children are layered in order: the background, then the content column, then the bottom
    // bar drawn on top.
    Box(modifier = Modifier.fillMaxSize().background(DeepBlack)) {
        CinematicBackground()

        Column(modifier = Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 16.dp)) {
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onNavigateBack, content = BillHistoryScreenSingletons.backIcon)
                Text("Bill History", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
                IconButton(onClick = { showDatePicker = true }) {
                    Icon(Icons.Rounded.DateRange, "Filter by date", tint = NeonCyan)
                }
            }

            // Each keystroke changes searchQuery, which restarts the lookup effect and cancels the
            // one still running.
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = BillHistoryScreenSingletons.searchPlaceholder,
                leadingIcon = BillHistoryScreenSingletons.searchIcon,
                trailingIcon = if (searchQuery.isNotEmpty()) {
                    { IconButton(onClick = { searchQuery = "" }, content = BillHistoryScreenSingletons.clearSearchIcon) }
                } else null,
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = NeonCyan,
                    unfocusedBorderColor = BorderWhite,
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    cursorColor = NeonCyan
                )
            )

            // The chip shows only while a range is set, and tapping anywhere on it clears the
            // range, so the latest bills are read again.
            dateRange?.let { (start, end) ->
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(NeonCyan.copy(0.1f)).clickable { dateRange = null }.padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The end is the inclusive last day, so a single-day pick shows the same date
                    // on both sides.
                    Text("${dayFormat.format(Date(start))} – ${dayFormat.format(Date(end))}", color = NeonCyan, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(6.dp))
                    Icon(Icons.Rounded.Close, "Clear date range", modifier = Modifier.size(14.dp), tint = NeonCyan)
                }
            }

            Spacer(Modifier.height(12.dp))

            // The spinner shows only when nothing is listed yet; during a reload for a new query
            // the old rows stay visible until the new result replaces them.
            if (isLoading && bills.isEmpty()) {
                Box(modifier = Modifier.fillMaxWidth().padding(top = 48.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = NeonCyan)
                }
            } else if (bills.isEmpty()) {
                Column(modifier = Modifier.fillMaxWidth().padding(top = 48.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.AutoMirrored.Rounded.ReceiptLong, null, modifier = Modifier.size(48.dp), tint = MutedText)
                    Spacer(Modifier.height(12.dp))
                    Text("No bills found", color = Color.White, fontWeight = FontWeight.Bold)
                    // Echoes the trimmed search text, so the message matches what was actually
                    // searched.
                    Text(
                        if (searchQuery.isNotBlank()) "Nothing matches \"${searchQuery.trim()}\"" else "Saved bills will appear here",
                        color = MutedText,
                        fontSize = 12.sp
                    )
                }
            } else {
                // The weight makes the list fill the space under the header, and the 140 dp bottom
                // padding lets the last rows scroll clear of the floating bottom bar.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    contentPadding = PaddingValues(bottom = 140.dp)
                ) {
                    // Tapping a row only records the bill; the dialog further down reacts to that
                    // state.
                    items(bills) { bill ->
                        BillHistoryRow(bill, timeFormat.format(bill.timestamp.toDate())) { selectedBill = bill }
                    }
                }
            }
        }

        // The bar overlays the content; a null role is shown as "admin".
        BottomNavBar(
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 32.dp),
            activeIcon = Icons.Rounded.AutoGraph,
            onNavigate = onNavigateTo,
            userRole = userRole ?: "admin",
            isStaffEnabled = hasStaffManagement,
            isVoiceEnabled = isVoiceBillingEnabled
        )
    }

    // Drawn last so it opens over the whole screen; storeProfile may still be null here if the
    // store lookup failed.
    selectedBill?.let { bill ->
        BillDetailsDialog(
            bill = bill,
            date = timeFormat.format(bill.timestamp.toDate()),
            onDismiss = { selectedBill = null },
            onReprint = { reprintBill(context, bill, storeProfile) }
        )
    }
}

/**
 * Falls back to "Guest" for an unnamed customer and to the bill ID when no invoice file name is
 * stored.
 */
@Composable
private fun BillHistoryRow(bill: FinalBill, date: String, onClick: () -> Unit) {
    GlassCard(modifier = Modifier.fillMaxWidth().clickable { onClick() }, padding = 16.dp, cornerRadius = 20.dp) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(bill.customerName.ifEmpty { "Guest" }, color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(bill.invoiceFileName.ifEmpty { bill.billId }, color = NeonCyan.copy(0.8f), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(date, color = MutedText, fontSize = 11.sp)
            }
            Column(horizontalAlignment = Alignment.End) {
                // The grand total goes through amount, so it always has two decimals.
                Text("₹${amount(bill.grandTotal)}", color = NeonCyan, fontWeight = FontWeight.Black)
                Text("${bill.items.size} items · ${bill.paymentMethod}", color = MutedText, fontSize = 11.sp)
            }
        }
    }
}

/**
 * Closing, through the icon or outside the dialog, clears the selection in the caller, which
 * removes this dialog.
 */
@Composable
private fun BillDetailsDialog(bill: FinalBill, date: String, onDismiss: () -> Unit, onReprint: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        // The height cap keeps a long bill from running past the screen; the item list is what
        // scrolls.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 640.dp)
                .clip(RoundedCornerShape(28.dp))
                .background(Color(0xFF0F0F0F))
                .border(1.dp, BorderWhite, RoundedCornerShape(28.dp))
                .padding(20.dp)
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("BILL DETAILS", color = NeonCyan, fontSize = 10.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
                    Text(bill.invoiceFileName.ifEmpty { bill.billId }, color = Color.White, fontWeight = FontWeight.Black, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                IconButton(onClick = onDismiss, content = BillHistoryScreenSingletons.closeDetailsIcon)
            }
            Spacer(Modifier.height(12.dp))
            DetailLine("Customer", bill.customerName.ifEmpty { "Guest" })
            if (bill.customerPhone.isNotEmpty()) DetailLine("Phone", bill.customerPhone)
            DetailLine("Date", date)
            DetailLine("Payment", bill.paymentMethod)
            Spacer(Modifier.height(12.dp))
            // A weight without fill lets the item list shrink to its content but scroll once it
            // would exceed the remaining height, keeping the totals and the button visible.
            Column(modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
                bill.items.forEach { item ->
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                        Text("${item.emoji} ${item.name}", color = Color.White, fontSize = 13.sp, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The unit is added only when present, and item prices are printed as
                        // their raw values, not through amount.
                        Text("${item.qty}${if (item.unit.isNotEmpty()) " ${item.unit}" else ""} × ₹${item.unitPrice}", color = MutedText, fontSize = 12.sp)
                        Spacer(Modifier.width(12.dp))
                        Text("₹${item.totalPrice}", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            DetailLine("Subtotal", "₹${amount(bill.subtotal)}")
            // The tax lines are hidden when the bill carried no GST.
            if (bill.cgst + bill.sgst > 0) {
                DetailLine("CGST", "₹${amount(bill.cgst)}")
                DetailLine("SGST", "₹${amount(bill.sgst)}")
            }
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("GRAND TOTAL", color = Color.White, fontWeight = FontWeight.Black)
                Text("₹${amount(bill.grandTotal)}", color = NeonCyan, fontWeight = FontWeight.Black, fontSize = 18.sp)
            }
            Button(
                onClick = onReprint,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = NeonCyan),
                content = BillHistoryScreenSingletons.reprintButtonContent
            )
        }
    }
}

/**
 * Long values are cut to one line with an ellipsis so each line keeps its label aligned.
 */
@Composable
private fun DetailLine(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = MutedText, fontSize = 12.sp)
        Text(value, color = Color.White, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Prints the saved bill again in the printer format chosen on the invoice screen, with its GST
 * split as it was billed.
 */
private fun reprintBill(context: Context, bill: FinalBill, storeProfile: AppUser?) {
    // Any stored value other than "Thermal 80mm" prints in the non-thermal layout; when nothing is
    // stored, thermal is used.
    val printerFormat = context.getSharedPreferences("galrono_settings", Context.MODE_PRIVATE)
        .getString("printer_format", "Thermal 80mm")
    // The stored CGST and SGST amounts are summed to rebuild the total GST for the receipt.
    val gst = bill.cgst + bill.sgst
    // The rate is recovered from the stored amounts, e.g. a 200 subtotal with CGST 9 and SGST 9
    // gives 18 / 200 × 100 = 9; a zero subtotal gives 0 instead of dividing by zero, and an empty
    // invoice file name is passed as null.
    ExportUtils.printReceipt(
        context = context,
        items = bill.items,
        total = amount(bill.grandTotal),
        storeProfile = storeProfile,
        customerName = bill.customerName,
        customerPhone = bill.customerPhone,
        isThermal = printerFormat == "Thermal 80mm",
        invoiceId = bill.invoiceFileName.ifEmpty { bill.billId },
        invoiceFileName = bill.invoiceFileName.ifEmpty { null },
        subtotal = amount(bill.subtotal),
        gstRate = if (bill.subtotal > 0) (gst / bill.subtotal * 100).toFloat() else 0f,
        isGstEnabled = gst > 0
    )
}
