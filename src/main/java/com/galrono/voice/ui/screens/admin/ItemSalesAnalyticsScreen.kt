/*
 * Shows item sales for a chosen date range. The screen collects the view model's ui state and
 * builds a lazy list with a header, a summary card (range, total revenue and a monthly bar chart),
 * and then one row per item. The date picker dialog hands the confirmed range to loadRangeData,
 * and the screen recomposes when new state arrives. Item rows get their content type through
 * ItemSalesAnalyticsScreenContentType wrapped around ItemSalesAnalyticsScreenNullContentType, so
 * every item row shares the single null type.
 */
package com.galrono.voice.ui.screens.admin

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DateRange
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galrono.voice.components.CinematicBackground
import com.galrono.voice.components.DateRangePickerDialog
import com.galrono.voice.components.pickedDaysToLocalRange
import com.galrono.voice.components.quantity
import com.galrono.voice.components.rupees
import com.galrono.voice.components.GlassCard
import com.galrono.voice.ui.theme.DeepBlack
import com.galrono.voice.ui.theme.ElectricBlue
import com.galrono.voice.ui.theme.MutedText
import com.galrono.voice.ui.theme.NeonCyan
import com.galrono.voice.viewmodels.ItemSalesAnalyticsViewModel
import com.galrono.voice.viewmodels.ItemYearlyStats
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ItemSalesAnalyticsScreen(
    onNavigateBack: () -> Unit,
    viewModel: ItemSalesAnalyticsViewModel = viewModel()
) {
    // Kept as a State, since exportSalesReport reads the latest value through it.
    val uiState = viewModel.uiState.collectAsState()
    // Reading value here subscribes this composable to every emission, so the whole list
    // recomposes whenever the view model publishes new state.
    val state = uiState.value
    val context = LocalContext.current
    // Held with remember, so the flag survives recomposition but resets when the screen leaves
    // composition.
    var showDatePicker by remember { mutableStateOf(false) }
    // The picker state is remembered outside the dialog, so a selection made earlier is still
    // shown when the dialog is reopened.
    val dateRangePickerState = rememberDateRangePickerState()
    // Recreated on every recomposition in the device locale, giving a two-digit day, a short month
    // name and a four-digit year.
    val dayFormat = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())

    if (showDatePicker) {
        // Data loads only when both ends of the range are picked. A half-picked range closes the
        // dialog and leaves the previous data on screen. The picked millis go through
        // pickedDaysToLocalRange before they reach the view model.
        DateRangePickerDialog(
            state = dateRangePickerState,
            onDismiss = { showDatePicker = false },
            onConfirm = {
                val start = dateRangePickerState.selectedStartDateMillis
                val end = dateRangePickerState.selectedEndDateMillis
                if (start != null && end != null) pickedDaysToLocalRange(start, end).let { (from, to) -> viewModel.loadRangeData(from, to) }
                showDatePicker = false
            }
        )
    }

    // The Box stacks the list over the solid background and CinematicBackground, in that order.
    Box(modifier = Modifier.fillMaxSize().background(DeepBlack)) {
        CinematicBackground()

        val stats = state.yearlyStats
        // Built from the same stats list that sets the item count below, so every index it
        // receives is in range.
        val itemContent = ItemSalesAnalyticsScreenItemContent(stats)
        LazyColumn(
            modifier = Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 16.dp),
            contentPadding = PaddingValues(top = 8.dp, bottom = 40.dp)
        ) {
            // Header row with navigation, the date filter and export.
            item {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onNavigateBack, content = itemSalesBackIcon)
                    // weight(1f) makes the title take the leftover width, which pushes the date
                    // and export actions to the right edge.
                    Text("Item Sales Analytics", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
                    IconButton(onClick = { showDatePicker = true }) {
                        Icon(Icons.Rounded.DateRange, "Filter by date", tint = NeonCyan)
                    }
                    // The State object is passed rather than the snapshot, so the export reads
                    // whatever state is current at click time.
                    OutlinedButton(
                        onClick = { exportSalesReport(context, uiState) },
                        border = BorderStroke(1.dp, NeonCyan.copy(alpha = 0.4f)),
                        contentPadding = PaddingValues(horizontal = 12.dp),
                        content = itemSalesExportButtonContent
                    )
                }
                Spacer(Modifier.height(16.dp))
            }

            item {
                GlassCard(modifier = Modifier.fillMaxWidth()) {
                    // listOfNotNull drops a missing end. Both ends give "start – end", one end
                    // gives that single day, and neither gives an empty label. Each value is epoch
                    // millis formatted by dayFormat.
                    val range = listOfNotNull(state.startDate, state.endDate).joinToString(" – ") { dayFormat.format(Date(it)) }
                    Text(range.uppercase(), color = NeonCyan, fontSize = 10.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
                    Spacer(Modifier.height(6.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(rupees(state.totalRevenue), color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Black)
                        // The spinner sits next to the total while loading, and the last total
                        // stays visible meanwhile.
                        if (state.isLoading) {
                            Spacer(Modifier.size(12.dp))
                            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = NeonCyan, strokeWidth = 2.dp)
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    MonthlyRevenueBars(state.monthlyRevenue)
                }
                Spacer(Modifier.height(24.dp))
            }

            // The list header is always shown, even when there are no rows.
            item(content = itemSalesListHeader)

            // The empty message is skipped while loading, so an empty list that is still loading
            // shows no message.
            if (stats.isEmpty() && !state.isLoading) {
                item { Text("No sales in this period", color = MutedText, modifier = Modifier.padding(vertical = 24.dp)) }
            }

            // The count comes from stats.size, and each index goes to itemContent with the item
            // scope as receiver.
            items(
                count = stats.size,
                contentType = ItemSalesAnalyticsScreenContentType(ItemSalesAnalyticsScreenNullContentType, stats)
            ) { index -> itemContent(this, index) }
        }
    }
}

/** Twelve bars, January to December, scaled to the best month. */
@Composable
private fun MonthlyRevenueBars(monthlyRevenue: List<Float>) {
    // An empty list gives a peak of 0, which makes every bar a minimum stub below.
    val peak = monthlyRevenue.maxOrNull() ?: 0f
    Canvas(modifier = Modifier.fillMaxWidth().height(90.dp)) {
        // Each of the twelve slots is a fixed twelfth of the width, whatever the list length. For
        // a 360px width a slot is 30px, a bar is 16.5px, and the bar starts (30 - 16.5) / 2 =
        // 6.75px into its slot, so it is centred.
        val slot = size.width / 12f
        val barWidth = slot * 0.55f
        // Only the first twelve values are drawn, and a shorter list leaves the right-hand slots
        // empty. Height is value / peak times the canvas height, never below 2dp. With a peak of
        // 1000, a value of 250 fills a quarter of the 90dp canvas (22.5dp), and a zero month still
        // shows a 2dp stub.
        monthlyRevenue.take(12).forEachIndexed { month, value ->
            val h = maxOf(if (peak > 0f) value / peak * size.height else 0f, 2.dp.toPx())
            // Every bar equal to the peak is highlighted, so tied months all turn cyan. When the
            // peak is 0, no bar is highlighted.
            drawRoundRect(
                color = if (value == peak && peak > 0f) NeonCyan else ElectricBlue.copy(alpha = 0.5f),
                topLeft = Offset(month * slot + (slot - barWidth) / 2f, size.height - h),
                size = Size(barWidth, h),
                cornerRadius = CornerRadius(barWidth / 3f)
            )
        }
    }
    Spacer(Modifier.height(6.dp))
    // SpaceAround gives each of the twelve letters an equal share of the width, which roughly
    // lines them up under the bar slots.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround) {
        "JFMAMJJASOND".forEach { Text("$it", color = MutedText, fontSize = 10.sp, fontFamily = FontFamily.Monospace) }
    }
}

/**
 * One item's totals for the period, then its quantity and revenue month by month.
 */
@Composable
fun ItemYearlyRow(itemStats: ItemYearlyStats) {
    // Padded card with the item totals on top and one row per month below.
    GlassCard(modifier = Modifier.fillMaxWidth(), padding = 16.dp) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                // The name is kept to one ellipsized line, so a long name cannot push the revenue
                // figure off the row.
                Text(itemStats.itemName, color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("Qty ${quantity(itemStats.totalQuantity)}", color = MutedText, fontSize = 12.sp)
            }
            Text(rupees(itemStats.totalRevenue), color = NeonCyan, fontWeight = FontWeight.Black)
        }
        // One row per breakdown entry, in list order. An empty breakdown leaves only the totals
        // row.
        itemStats.monthlyBreakdown.forEach { month ->
            Spacer(Modifier.height(6.dp))
            Row(
                modifier = Modifier.fillMaxWidth().background(Color.White.copy(0.04f), RoundedCornerShape(8.dp)).padding(horizontal = 10.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // The month name and quantity split the leftover width equally, and the revenue
                // takes its natural width at the right edge.
                Text(month.monthName, color = Color.Gray, fontSize = 12.sp, modifier = Modifier.weight(1f))
                Text("Qty ${quantity(month.quantity)}", color = Color.Gray, fontSize = 12.sp, modifier = Modifier.weight(1f))
                Text(rupees(month.revenue), color = Color.White, fontSize = 12.sp)
            }
        }
    }
}
