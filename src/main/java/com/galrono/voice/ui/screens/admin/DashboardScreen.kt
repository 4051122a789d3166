/*
 * Shows a sales dashboard for one store, and lets the user export that store's bills for a picked
 * date range as a PDF or CSV report. The dashboard figures come from the AdminDashboardViewModel's
 * uiState flow, and the period selector writes back to that view model. Export takes its own path:
 * the calendar icon opens the range picker, and confirming the range runs a Firestore query in a
 * composition-scoped coroutine. The fetched bills then go to an AlertDialog where the user picks a
 * format, and ExportUtils writes and opens the file. Navigation happens only through the
 * onNavigate route strings.
 */
package com.galrono.voice.ui.screens.admin

import android.app.AlertDialog
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoGraph
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.DateRange
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galrono.voice.R
import com.galrono.voice.components.BottomNavBar
import com.galrono.voice.components.CinematicBackground
import com.galrono.voice.components.DashboardHeader
import com.galrono.voice.components.DateRangePickerDialog
import com.galrono.voice.components.pickedDaysToLocalRange
import com.galrono.voice.components.KPICard
import com.galrono.voice.components.LiveRevenueCard
import com.galrono.voice.components.MonthlyOverviewCard
import com.galrono.voice.components.PaymentAnalyticsSection
import com.galrono.voice.components.PeriodSelector
import com.galrono.voice.components.TopSellingItemsLeaderboard
import com.galrono.voice.components.TransactionFeed
import com.galrono.voice.models.FinalBill
import com.galrono.voice.repository.FirebaseRepository
import com.galrono.voice.ui.theme.DeepBlack
import com.galrono.voice.ui.theme.ElectricBlue
import com.galrono.voice.ui.theme.NeonCyan
import com.galrono.voice.utils.ExportUtils
import com.galrono.voice.viewmodels.AdminDashboardViewModel
import com.galrono.voice.viewmodels.AuthViewModel
import com.google.firebase.Timestamp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * userRole, isStaffEnabled and isVoiceEnabled are only forwarded to BottomNavBar, and storeName
 * only to DashboardHeader, so none of them change what data is shown or exported.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardScreen(
    onNavigate: (String) -> Unit,
    userRole: String = "admin",
    isStaffEnabled: Boolean = false,
    storeName: String = "GalroNo AI",
    isVoiceEnabled: Boolean = true,
    viewModel: AdminDashboardViewModel = viewModel()
) {
    // Every dashboard figure below is read from this single state, so a new emission from the view
    // model recomposes the whole list with fresh values.
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The flag is held with remember rather than rememberSaveable, so an open picker does not
    // reopen after the activity is recreated.
    var showDatePicker by remember { mutableStateOf(false) }
    // The range state is remembered outside the dialog, so a previously picked range is still
    // selected when the picker opens again.
    val dateRangePickerState = rememberDateRangePickerState()

    // The signed-in profile supplies the storeId filter for the export query and is passed to the
    // PDF generator; it can be null until the auth view model has loaded it.
    val authViewModel: AuthViewModel = viewModel()
    val userProfile by authViewModel.currentUserProfile.collectAsState()

    // The dialog is composed only while the flag is set; both onDismiss and the end of onConfirm
    // clear it.
    if (showDatePicker) {
        DateRangePickerDialog(
            state = dateRangePickerState,
            onDismiss = { showDatePicker = false },
            onConfirm = {
                val start = dateRangePickerState.selectedStartDateMillis
                val end = dateRangePickerState.selectedEndDateMillis
                if (start != null && end != null) {
                    // Reached only when both ends of the range are set. With only a start date
                    // nothing is exported, but the picker still closes. The formatted strings
                    // serve only as report labels; the query runs from the local start of the
                    // first picked day to the local end of the last.
                    val (from, to) = pickedDaysToLocalRange(start, end)
                    // Both labels are formatted in the device's default time zone, the same local
                    // time that pickedDaysToLocalRange uses. As a result, "to", the end of the
                    // last picked day, still prints as that day and not as the day after.
                    val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                    val startStr = format.format(Date(from))
                    val endStr = format.format(Date(to))
                    
                    // The scope comes from rememberCoroutineScope, so the query is cancelled if
                    // the dashboard leaves the composition, and the Toast and AlertDialog calls
                    // that follow run on the UI dispatcher.
                    scope.launch {
                        // A new repository is created for each export, and only its Firestore
                        // handle is used.
                        val repo = FirebaseRepository()
                        val db = repo.firestore
                        // Only this store's bills whose timestamp falls between the start of the
                        // picked start day and the end of the picked end day are fetched; the
                        // query ends in await(), so the coroutine suspends until Firestore answers.
                        // A failed query (offline, no index or no permission) toasts instead of
                        // crashing the app.
                        val snapshot = try {
                            db.collection("bills")
                                .whereEqualTo("storeId", userProfile?.uid ?: "")
                                .whereGreaterThanOrEqualTo("timestamp", Timestamp(Date(from)))
                                .whereLessThanOrEqualTo("timestamp", Timestamp(Date(to)))
                                .get().await()
                        } catch (e: Exception) {
                            Toast.makeText(context, "Export failed", Toast.LENGTH_SHORT).show()
                            return@launch
                        }
                        // Each matching document is mapped into a FinalBill. An empty result gives
                        // an empty list, and the format dialog still appears.
                        val bills = snapshot.toObjects(FinalBill::class.java)

                        
                        // The item order in this dialog matters: index 0 selects PDF and any other
                        // index selects CSV.
                        AlertDialog.Builder(context)
                            .setTitle("Export Format")
                            .setItems(arrayOf("PDF Report", "Excel/CSV Report")) { _, which ->
                                scope.launch {
                                    if (which == 0) {
                                        // Only the PDF report receives the user profile; the CSV
                                        // report is built from the labels and bills alone.
                                        val file = ExportUtils.generateSalesReportPdf(context, startStr, endStr, bills, userProfile)
                                        if (file != null) ExportUtils.openFile(context, file, "application/pdf")
                                    } else {
                                        val file = ExportUtils.generateSalesReportCsv(context, startStr, endStr, bills)
                                        if (file != null) ExportUtils.openFile(context, file, "text/csv")
                                    }
                                }
                            }
                            .show()
                    }
                }
                showDatePicker = false
            }
        )
    }

    // Children are drawn in declaration order. The background comes first, then the scrolling
    // list, and then the header and nav bar, which sit on top of the list.
    Box(
        modifier = Modifier.fillMaxSize().background(color = DeepBlack),
        contentAlignment = Alignment.TopStart
    ) {
        CinematicBackground()

        // The 80dp top and 110dp bottom content padding let the first and last items scroll clear
        // of the overlaid header and bottom nav bar.
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            contentPadding = PaddingValues(top = 80.dp, bottom = 110.dp)
        ) {
            item {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Weight 1f gives the selector all the row width left after the export icon.
                    // Picking a period calls setPeriod, and the dashboard updates once uiState
                    // re-emits.
                    PeriodSelector(
                        selectedPeriod = uiState.selectedPeriod,
                        onPeriodSelected = { viewModel.setPeriod(it) },
                        modifier = Modifier.weight(1f)
                    )
                    // This icon is the only way to open the date-range picker, so it is the only
                    // entry point for exporting.
                    IconButton(onClick = { showDatePicker = true }) {
                        Icon(Icons.Rounded.DateRange, "Export Sales Report", tint = NeonCyan)
                    }
                }
                Spacer(modifier = Modifier.height(24.dp))
            }

            item {
                // The check is an exact match on "Today". Any other period shows the monthly card,
                // which is also fed from todayRevenue.
                if (uiState.selectedPeriod == "Today") {
                    LiveRevenueCard(hourlyRevenue = uiState.hourlyRevenue)
                } else {
                    MonthlyOverviewCard(
                        totalRevenue = uiState.todayRevenue,
                        totalBills = uiState.totalBills
                    )
                }
            }

            item { Spacer(modifier = Modifier.height(24.dp)) }

            item {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The amount is rounded to whole rupees with Locale.US, so the digits do not
                    // change with the device locale; for example, 1234.56 is shown as "₹1235".
                    KPICard(
                        title = "${if (uiState.selectedPeriod == "Today") "Today's" else "Monthly"} Revenue",
                        value = "₹${String.format(Locale.US, "%.0f", uiState.todayRevenue)}",
                        modifier = Modifier.weight(1f),
                        accentColor = NeonCyan
                    )
                    
                    // The bill count is shown as a plain integer, with no formatting or grouping.
                    KPICard(
                        title = "Total Bills",
                        value = "${uiState.totalBills}",
                        modifier = Modifier.weight(1f),
                        accentColor = ElectricBlue
                    )
                }
            }
            
            item {
                Spacer(modifier = Modifier.height(24.dp))
            }
            // The route string "item_analytics" must match a destination that the caller's
            // onNavigate handles.
            item {
                Button(
                    onClick = { onNavigate("item_analytics") },
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.White.copy(alpha = 0.05f)
                    ),
                    border = BorderStroke(0.5.dp, Color.White.copy(alpha = 0.1f))
                ) {
                    Icon(Icons.Rounded.BarChart, null, tint = NeonCyan)
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(stringResource(R.string.view_detailed_analytics), color = Color.White, fontWeight = FontWeight.Bold)
                }
            }

            item {
                Spacer(modifier = Modifier.height(16.dp))
            }
            item {
                // The leaderboard gets the top items exactly as prepared by the view model; no
                // sorting or trimming happens here.
                TopSellingItemsLeaderboard(topItems = uiState.topItems)
            }
            
            item { Spacer(modifier = Modifier.height(24.dp)) }

            item {
                // The payment distribution is passed through unchanged for the analytics section
                // to draw.
                PaymentAnalyticsSection(
                    distribution = uiState.paymentDistribution
                )
            }

            item { Spacer(modifier = Modifier.height(24.dp)) }

            item {
                // The feed shows the recent transactions from uiState, and "view all" routes to
                // "bill_history" through the same onNavigate.
                TransactionFeed(
                    transactions = uiState.recentTransactions,
                    onViewAll = { onNavigate("bill_history") }
                )
            }

            // This trailing spacer adds to the list's 110dp bottom padding, so the last card can
            // scroll well above the floating nav bar.
            item { Spacer(modifier = Modifier.height(80.dp)) }
        }

        // The header is aligned to the top centre and drawn after the list, so scrolled content
        // passes underneath it.
        DashboardHeader(
            modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth(),
            storeName = storeName
        )

        // The bar is lifted 32dp off the bottom edge and marks AutoGraph as the active icon; the
        // role and feature flags are forwarded to it unchanged.
        BottomNavBar(
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 32.dp),
            activeIcon = Icons.Rounded.AutoGraph,
            onNavigate = onNavigate,
            userRole = userRole,
            isStaffEnabled = isStaffEnabled,
            isVoiceEnabled = isVoiceEnabled
        )
    }
}
