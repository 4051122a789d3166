/*
 * Draws the sales dashboard from figures the caller has already aggregated: a header, a
 * Today/Month switch, then cards for hourly or monthly revenue, KPIs, top items, the payment split
 * and recent bills. rupees and quantity format amounts and counts with Locale.US, so figures read
 * the same across devices, and GlassCard frames most sections. None of the cards hold state: the
 * period switch reports a choice through its callback, and the caller supplies the data for that
 * period.
 */
package com.galrono.voice.components

import androidx.compose.foundation.Canvas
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galrono.voice.models.FinalBill
import com.galrono.voice.models.ItemAnalyticsModel
import com.galrono.voice.ui.theme.BorderWhite
import com.galrono.voice.ui.theme.DeepBlack
import com.galrono.voice.ui.theme.ElectricBlue
import com.galrono.voice.ui.theme.GlassWhite
import com.galrono.voice.ui.theme.MintGreen
import com.galrono.voice.ui.theme.MutedText
import com.galrono.voice.ui.theme.NeonCyan
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Whole rupees, with Locale.US so the figures read the same on every device. */
internal fun rupees(amount: Double) = "₹${String.format(Locale.US, "%.0f", amount)}"

/** Whole quantities print without decimals, fractional ones (kg, litres) with one. */
internal fun quantity(qty: Double) =
    if (qty % 1.0 == 0.0) String.format(Locale.US, "%.0f", qty) else String.format(Locale.US, "%.1f", qty)

/**
 * SectionTitle and EmptyHint give the leaderboard, payment split and transaction cards the same
 * heading style and empty-state text.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(text, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black)
}

@Composable
private fun EmptyHint(text: String) {
    Text(text, color = MutedText, fontSize = 13.sp, modifier = Modifier.padding(vertical = 12.dp))
}

@Composable
fun DashboardHeader(modifier: Modifier = Modifier, storeName: String) {
    // The date is formatted anew on each composition in the device locale and uppercased for the
    // small label.
    val today = SimpleDateFormat("EEE, dd MMM yyyy", Locale.getDefault()).format(Date())
    Box(
        modifier = modifier
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(Color(0xE6131313))
            .border(1.dp, Brush.verticalGradient(listOf(BorderWhite, Color.Transparent)), RoundedCornerShape(24.dp))
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The store's initial stands in for a logo.
            Box(
                modifier = Modifier.size(42.dp).clip(CircleShape).background(NeonCyan.copy(0.15f)).border(1.dp, NeonCyan.copy(0.5f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // take(1) on an empty store name gives an empty string, so the circle is drawn
                // without a letter.
                Text(storeName.take(1).uppercase(), color = NeonCyan, fontWeight = FontWeight.Black, fontSize = 18.sp)
            }
            Spacer(Modifier.width(14.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(today.uppercase(), color = NeonCyan, fontSize = 8.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
                Text(storeName, color = Color.White, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Black, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Box(
                modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(MintGreen.copy(0.12f)).padding(horizontal = 10.dp, vertical = 4.dp)
            ) {
                Text("LIVE", color = MintGreen, fontSize = 10.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace)
            }
        }
    }
}

@Composable
fun PeriodSelector(selectedPeriod: String, onPeriodSelected: (String) -> Unit, modifier: Modifier = Modifier) {
    // The view model treats every period other than "Today" as the current month.
    Row(
        modifier = modifier.clip(RoundedCornerShape(24.dp)).background(GlassWhite).border(0.5.dp, BorderWhite, RoundedCornerShape(24.dp)).padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        listOf("Today", "Month").forEach { period ->
            val selected = period == selectedPeriod
            // The click ignores the period already selected, so onPeriodSelected fires only on an
            // actual change; the selected pill turns cyan with dark text.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(20.dp))
                    .background(if (selected) NeonCyan else Color.Transparent)
                    .clickable { if (!selected) onPeriodSelected(period) }
                    .padding(vertical = 10.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(period, color = if (selected) DeepBlack else Color.Gray, fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
fun LiveRevenueCard(hourlyRevenue: List<Float>) {
    // An empty list gives total 0, peak 0 and peakHour -1. The -1 has no effect, because every use
    // of peakHour also requires peak > 0.
    val total = hourlyRevenue.sum()
    val peak = hourlyRevenue.maxOrNull() ?: 0f
    // indexOf returns the first matching hour, so when two hours tie for the peak, the earlier one
    // is labelled and highlighted.
    val peakHour = hourlyRevenue.indexOf(peak)
    GlassCard(modifier = Modifier.fillMaxWidth()) {
        Text("LIVE REVENUE · TODAY", color = NeonCyan, fontSize = 10.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
        Spacer(Modifier.height(6.dp))
        Text(rupees(total.toDouble()), color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Black)
        // With no sales at all the peak line is hidden; otherwise a peakHour of 9 prints as
        // "09:00".
        if (peak > 0f) {
            Text("Peak hour ${String.format(Locale.US, "%02d:00", peakHour)} · ${rupees(peak.toDouble())}", color = MutedText, fontSize = 12.sp)
        }
        Spacer(Modifier.height(16.dp))
        // One bar per hour, scaled to the busiest hour; an hour with no sales keeps a thin stub.
        Canvas(modifier = Modifier.fillMaxWidth().height(100.dp)) {
            // Worked example: a 240px-wide canvas gives a slot of 10px and a barWidth of 6px, so
            // hour 3 starts at 3 × 10 + 2 = 32px, centred in its slot.
            val slot = size.width / 24f
            val barWidth = slot * 0.6f
            // Only the first 24 values are drawn. Heights scale to the peak, so with a peak of 200
            // on a 100px canvas, an hour of 50 draws 25px.
            hourlyRevenue.take(24).forEachIndexed { hour, value ->
                val barHeight = if (peak > 0f) (value / peak) * size.height else 0f
                // The 2dp floor is converted to pixels here, and a corner radius of half the bar
                // width makes each bar a capsule.
                val h = maxOf(barHeight, 2.dp.toPx())
                drawRoundRect(
                    color = if (hour == peakHour && peak > 0f) NeonCyan else ElectricBlue.copy(alpha = 0.5f),
                    topLeft = Offset(hour * slot + (slot - barWidth) / 2f, size.height - h),
                    size = Size(barWidth, h),
                    cornerRadius = CornerRadius(barWidth / 2f)
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // The five hour labels are spread evenly with SpaceBetween rather than placed under
            // their own bars.
            listOf("00", "06", "12", "18", "23").forEach { Text(it, color = MutedText, fontSize = 10.sp, fontFamily = FontFamily.Monospace) }
        }
    }
}

@Composable
fun MonthlyOverviewCard(totalRevenue: Double, totalBills: Long) {
    // The month heading follows the device locale, while the amounts below use Locale.US through
    // rupees.
    val month = SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(Date())
    // The average guards against zero bills: 12000 over 8 bills gives 1500 and prints "₹1500", and
    // no bills shows "₹0".
    val average = if (totalBills > 0) totalRevenue / totalBills else 0.0
    GlassCard(modifier = Modifier.fillMaxWidth()) {
        Text("MONTHLY OVERVIEW · ${month.uppercase()}", color = NeonCyan, fontSize = 10.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
        Spacer(Modifier.height(6.dp))
        Text(rupees(totalRevenue), color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(12.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Column {
                Text("BILLS", color = MutedText, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                Text("$totalBills", color = Color.White, fontWeight = FontWeight.Bold)
            }
            Column(horizontalAlignment = Alignment.End) {
                Text("AVG BILL", color = MutedText, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                Text(rupees(average), color = Color.White, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * The title is uppercased and cut to one line with an ellipsis. The value is held to one line
 * without an ellipsis, so an over-long value is clipped.
 */
@Composable
fun KPICard(title: String, value: String, modifier: Modifier = Modifier, accentColor: Color = NeonCyan) {
    GlassCard(modifier = modifier, padding = 16.dp) {
        Box(modifier = Modifier.size(8.dp).clip(CircleShape).background(accentColor))
        Spacer(Modifier.height(10.dp))
        Text(title.uppercase(), color = MutedText, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(4.dp))
        Text(value, color = accentColor, fontSize = 22.sp, fontWeight = FontWeight.Black, maxLines = 1)
    }
}

@Composable
fun TopSellingItemsLeaderboard(topItems: List<ItemAnalyticsModel>) {
    GlassCard(modifier = Modifier.fillMaxWidth()) {
        SectionTitle("Top Selling Items")
        Spacer(Modifier.height(12.dp))
        // The hint and the loop are independent: an empty list shows the hint while the loop draws
        // nothing, and a non-empty list never shows it.
        if (topItems.isEmpty()) EmptyHint("No items sold yet")
        // The list arrives sorted by quantity sold; the first five are ranked.
        topItems.take(5).forEachIndexed { index, item ->
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Only the top rank is coloured cyan; ranks run "#1" to "#5" in a 32dp monospace
                // column.
                Text("#${index + 1}", color = if (index == 0) NeonCyan else MutedText, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace, modifier = Modifier.width(32.dp))
                Text(item.emoji, fontSize = 20.sp)
                Spacer(Modifier.width(10.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(item.name, color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("${quantity(item.totalSold)} sold", color = MutedText, fontSize = 12.sp)
                }
                Text(rupees(item.totalRevenue), color = NeonCyan, fontWeight = FontWeight.Black)
            }
        }
    }
}

@Composable
fun PaymentAnalyticsSection(distribution: Map<String, Double>) {
    // Shares are taken against the sum over all methods: Cash 600 and UPI 400 give 60% and 40%,
    // and their bars fill 0.6 and 0.4 of the track.
    val total = distribution.values.sum()
    GlassCard(modifier = Modifier.fillMaxWidth()) {
        SectionTitle("Payment Split")
        Spacer(Modifier.height(12.dp))
        if (distribution.isEmpty()) EmptyHint("No payments yet")
        // Rows are ordered largest amount first. A zero total gives every method a 0% share and an
        // empty bar, and an empty method key is labelled "Other".
        distribution.entries.sortedByDescending { it.value }.forEach { (method, amount) ->
            val share = if (total > 0) (amount / total).toFloat() else 0f
            Column(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(method.ifEmpty { "Other" }, color = Color.White, fontWeight = FontWeight.Bold)
                    Text("${rupees(amount)} · ${String.format(Locale.US, "%.0f", share * 100)}%", color = MutedText, fontSize = 12.sp)
                }
                Spacer(Modifier.height(6.dp))
                Box(modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)).background(Color.White.copy(0.08f))) {
                    // fillMaxWidth(share) sizes the cyan fill as a fraction of the track width, so
                    // the bar length matches the printed percentage.
                    Box(modifier = Modifier.fillMaxWidth(share).height(6.dp).clip(RoundedCornerShape(3.dp)).background(NeonCyan))
                }
            }
        }
    }
}

@Composable
fun TransactionFeed(transactions: List<FinalBill>, onViewAll: () -> Unit) {
    // The time format uses the device locale and a 12-hour clock with an am/pm marker.
    val timeFormat = SimpleDateFormat("dd MMM, hh:mm a", Locale.getDefault())
    GlassCard(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            SectionTitle("Recent Transactions")
            TextButton(onClick = onViewAll) { Text("View All", color = NeonCyan, fontWeight = FontWeight.Bold) }
        }
        if (transactions.isEmpty()) EmptyHint("No transactions yet")
        // Every bill passed in is listed, since the card neither caps nor sorts them, and View All
        // only forwards the tap to onViewAll.
        transactions.forEach { bill ->
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(bill.customerName.ifEmpty { "Guest" }, color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The invoice file name is preferred, with the bill ID shown when it is empty,
                    // followed by the bill's time.
                    Text("${bill.invoiceFileName.ifEmpty { bill.billId }} · ${timeFormat.format(bill.timestamp.toDate())}", color = MutedText, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(rupees(bill.grandTotal), color = NeonCyan, fontWeight = FontWeight.Black)
                    Text(bill.paymentMethod, color = MutedText, fontSize = 11.sp)
                }
            }
        }
    }
}
