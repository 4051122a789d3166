/*
 * Builds the checkout screens: PaymentHeader sits on top, BackgroundBillingContext is a decorative
 * backdrop, PaymentOverlayPanel takes customer and payment input, and ThermalReceipt is the
 * printable preview. Amounts arrive as preformatted strings and are shown as given, except that
 * ThermalReceipt parses the subtotal back into a number to derive the CGST and SGST lines.
 * ThermalReceipt also loads the store's QR image and hands its bitmap out through a callback. The
 * panel keeps its own editable copies of the name, phone and payment method until Confirm passes
 * all three to the caller.
 */
package com.galrono.voice.components

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.galrono.voice.models.AppUser
import com.galrono.voice.models.BillItem
import com.galrono.voice.ui.theme.BorderWhite
import com.galrono.voice.ui.theme.DeepBlack
import com.galrono.voice.ui.theme.GlassWhite
import com.galrono.voice.ui.theme.MintGreen
import com.galrono.voice.ui.theme.MutedText
import com.galrono.voice.ui.theme.NeonCyan
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Top bar of the invoice and payment screens: the round back button and the checkout title.
 */
@Composable
fun PaymentHeader(modifier: Modifier = Modifier, onBack: () -> Unit) {
    // The caller's modifier comes first, so any padding the caller adds sits outside these 20dp by
    // 16dp insets.
    Row(modifier = modifier.padding(horizontal = 20.dp, vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        // The button's whole content is the shared round back icon, so every header shows the same
        // 36dp circle.
        IconButton(onClick = onBack, content = BillingComponentsSingletons.backButtonIcon)
        Spacer(Modifier.width(12.dp))
        Column {
            Text("CHECKOUT", color = NeonCyan, fontSize = 8.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp, style = MaterialTheme.typography.labelSmall)
            Text("Invoice & Payment", color = Color.White, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Black)
        }
    }
}

/**
 * Clip comes before background, border and clickable, so the fill, the gradient edge and the
 * ripple stay inside the 20dp corners. Padding comes after clickable, so the whole tile, padding
 * included, is the touch target.
 */
@Composable
fun ActionCard(icon: ImageVector, label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .background(GlassWhite)
            .border(1.dp, Brush.verticalGradient(listOf(BorderWhite, Color.Transparent)), RoundedCornerShape(20.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 18.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(modifier = Modifier.size(44.dp).clip(CircleShape).background(NeonCyan.copy(0.12f)), contentAlignment = Alignment.Center) {
            Icon(icon, null, Modifier.size(22.dp), tint = NeonCyan)
        }
        Spacer(Modifier.height(10.dp))
        Text(label, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
    }
}

/**
 * The paper receipt preview. The shop's details come from userData (the owner's profile for
 * staff). The store's QR code is loaded from qrCodeUrl, and its bitmap is reported through
 * onBitmapCaptured so printing can draw the same QR into the PDF.
 */
@Composable
fun ThermalReceipt(
    items: List<BillItem>,
    subtotal: String,
    total: String,
    status: String,
    isGstEnabled: Boolean,
    gstRate: Float,
    userData: AppUser?,
    customerName: String,
    customerPhone: String,
    invoiceId: String,
    adminName: String,
    onBitmapCaptured: (Bitmap) -> Unit = {}
) {
    val ink = Color.Black
    // remember fixes the timestamp at first composition, so the printed date stays the same while
    // the receipt recomposes, for instance when the QR image arrives.
    val dateStr = remember { SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date()) }
    // The same even CGST/SGST split as the PDF, taken from the subtotal.
    val halfRate = gstRate / 2.0
    // Worked example: subtotal "1,200.00" loses its comma and parses to 1200.0; with gstRate 18,
    // halfRate is 9.0 and 1200 × 0.09 gives "108.00" for each of CGST and SGST. A subtotal that
    // does not parse gives "0.00".
    val halfTax = String.format(Locale.US, "%.2f", (subtotal.replace(",", "").toDoubleOrNull() ?: 0.0) * (halfRate / 100))

    Column(modifier = Modifier.fillMaxWidth().background(Color.White).padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // A missing or blank business name falls back to a fixed heading; ifBlank turns a name of
        // only spaces into null, so the elvis default applies.
        Text(userData?.businessName?.ifBlank { null }?.uppercase() ?: "GALRONO AI", color = ink, fontSize = 16.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace, textAlign = TextAlign.Center)
        // Each contact line prints only when its profile field is non-empty, and a null profile
        // prints none of them.
        val address = userData?.address.orEmpty()
        if (address.isNotEmpty()) ReceiptText(address, ink, TextAlign.Center)
        val mobile = userData?.mobile.orEmpty()
        if (mobile.isNotEmpty()) ReceiptText("Phone: $mobile", ink, TextAlign.Center)
        val gst = userData?.gstNumber.orEmpty()
        if (gst.isNotEmpty()) ReceiptText("GSTIN: $gst", ink, TextAlign.Center)
        ReceiptDivider()

        Column(Modifier.fillMaxWidth()) {
            ReceiptText("Inv No  : $invoiceId", ink)
            ReceiptText("Date    : $dateStr", ink)
            // A blank customer name prints "Guest", and the phone line is skipped entirely when
            // the phone is empty.
            ReceiptText("Cust    : ${customerName.ifBlank { "Guest" }}", ink)
            if (customerPhone.isNotEmpty()) ReceiptText("Phone   : $customerPhone", ink)
            // The biller's name is uppercased as given, with no fallback for an empty value.
            ReceiptText("Billed By : ${adminName.uppercase()}", ink)
        }
        ReceiptDivider()

        ReceiptRow("ITEM", "QTY", "TOTAL", ink, FontWeight.Bold)
        ReceiptDivider()
        // Quantity and unit are joined only when a unit exists: qty "2" with unit "kg" prints "2
        // kg", and without a unit just "2". totalPrice is printed after ₹ as stored.
        items.forEach { item ->
            val qty = if (item.unit.isNotEmpty()) "${item.qty} ${item.unit}" else item.qty
            ReceiptRow(item.name, qty, "₹${item.totalPrice}", ink)
        }
        ReceiptDivider()

        // With GST off, the subtotal and both tax lines are left out and the receipt goes straight
        // to the grand total. The grand total is printed as passed and is not recomputed from the
        // tax lines.
        if (isGstEnabled) {
            ReceiptRow("Subtotal", "", "₹$subtotal", ink)
            ReceiptRow("CGST (${String.format(Locale.US, "%.1f", halfRate)}%)", "", "₹$halfTax", ink)
            ReceiptRow("SGST (${String.format(Locale.US, "%.1f", halfRate)}%)", "", "₹$halfTax", ink)
            ReceiptDivider()
        }
        Text("GRAND TOTAL : ₹$total", color = ink, fontSize = 15.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace)
        Spacer(Modifier.height(6.dp))
        // Only the exact string "PAID" gets the green badge; any other status, including "paid" in
        // lower case, prints gray.
        Text(status, color = if (status == "PAID") MintGreen else Color.Gray, fontSize = 10.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp, modifier = Modifier.border(1.dp, Color.Gray, RoundedCornerShape(4.dp)).padding(horizontal = 8.dp, vertical = 2.dp))
        ReceiptDivider()

        // The QR block and its spacer appear only for a non-empty qrCodeUrl. onBitmapCaptured
        // fires only when the loaded drawable is a BitmapDrawable, so other drawable types are
        // shown but never reported.
        val qrUrl = userData?.qrCodeUrl.orEmpty()
        if (qrUrl.isNotEmpty()) {
            AsyncImage(
                model = qrUrl,
                contentDescription = "Payment QR",
                modifier = Modifier.size(110.dp),
                onSuccess = { state -> (state.result.drawable as? BitmapDrawable)?.bitmap?.let(onBitmapCaptured) }
            )
            Spacer(Modifier.height(8.dp))
        }
        ReceiptText("Thank you for shopping!", ink, TextAlign.Center)
        ReceiptText("Visit Again!", ink, TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        // RoundedCornerShape(50) means 50 percent, so the black box becomes a pill around the
        // shared label.
        Box(Modifier.clip(RoundedCornerShape(50)).background(Color.Black)) {
            BillingComponentsSingletons.poweredByLabel()
        }
    }
}

/**
 * Every receipt line fills the full width so that textAlign can centre it or align it left.
 * Monospace makes padded labels such as "Inv No  :" line up, because every glyph has the same
 * width.
 */
@Composable
private fun ReceiptText(text: String, color: Color, align: TextAlign = TextAlign.Start) {
    Text(text, color = color, fontSize = 10.sp, fontFamily = FontFamily.Monospace, textAlign = align, modifier = Modifier.fillMaxWidth())
}

/**
 * The name takes whatever width is left after the fixed 60dp quantity and 80dp amount columns,
 * both right-aligned, and a long name is cut to one line with an ellipsis.
 */
@Composable
private fun ReceiptRow(name: String, qty: String, amount: String, color: Color, weight: FontWeight = FontWeight.Normal) {
    Row(Modifier.fillMaxWidth().padding(vertical = 1.dp), verticalAlignment = Alignment.Top) {
        Text(name, color = color, fontSize = 10.sp, fontWeight = weight, fontFamily = FontFamily.Monospace, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(qty, color = color, fontSize = 10.sp, fontWeight = weight, fontFamily = FontFamily.Monospace, modifier = Modifier.width(60.dp), textAlign = TextAlign.End)
        Text(amount, color = color, fontSize = 10.sp, fontWeight = weight, fontFamily = FontFamily.Monospace, modifier = Modifier.width(80.dp), textAlign = TextAlign.End)
    }
}

@Composable
private fun ReceiptDivider() {
    HorizontalDivider(Modifier.padding(vertical = 6.dp), thickness = 1.dp, color = Color.Black.copy(alpha = 0.6f))
}

/**
 * A faint sketch of the billing screen, drawn blurred behind the payment panel.
 */
@Composable
fun BackgroundBillingContext(modifier: Modifier = Modifier) {
    // The caller's modifier sizes the box. The two glows are aligned to opposite corners and then
    // offset outward, so part of each radial gradient falls outside it.
    Box(modifier = modifier) {
        Box(modifier = Modifier.size(320.dp).align(Alignment.TopEnd).offset(x = 80.dp, y = (-40).dp).background(Brush.radialGradient(listOf(NeonCyan.copy(alpha = 0.25f), Color.Transparent))))
        Box(modifier = Modifier.size(280.dp).align(Alignment.BottomStart).offset(x = (-60).dp, y = 40.dp).background(Brush.radialGradient(listOf(MintGreen.copy(alpha = 0.2f), Color.Transparent))))
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 120.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Five fixed 56dp glass bars stand in for billing rows; they carry no data and handle
            // no clicks.
            repeat(5) {
                Box(Modifier.fillMaxWidth().height(56.dp).clip(RoundedCornerShape(16.dp)).background(GlassWhite))
            }
        }
    }
}

/**
 * Total, customer details and payment method. The name and phone start from the bill's customer
 * fields and can be edited here; onProcessPayment gets (name, phone, method).
 */
@Composable
fun PaymentOverlayPanel(
    totalAmount: String,
    itemCount: Int,
    isLoading: Boolean,
    customerName: String,
    customerPhone: String,
    onProcessPayment: (String, String, String) -> Unit
) {
    // A keyed remember resets the local name and phone whenever the caller passes a different
    // customerName or customerPhone, discarding any edits made here. The payment method has no key
    // and starts at "Cash".
    var name by remember(customerName) { mutableStateOf(customerName) }
    var phone by remember(customerPhone) { mutableStateOf(customerPhone) }
    var method by remember { mutableStateOf("Cash") }

    GlassCard(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp), padding = 24.dp, cornerRadius = 32.dp) {
        Text("TOTAL PAYABLE", color = MutedText, fontSize = 10.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
        Text("₹$totalAmount", color = NeonCyan, fontSize = 40.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text("$itemCount items", color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
        Spacer(Modifier.height(24.dp))

        val fieldColors = OutlinedTextFieldDefaults.colors(focusedBorderColor = NeonCyan, unfocusedBorderColor = Color.White.copy(0.1f), focusedLabelColor = NeonCyan, unfocusedLabelColor = Color.Gray, focusedTextColor = Color.White, unfocusedTextColor = Color.White)
        OutlinedTextField(value = name, onValueChange = { name = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Customer Name") }, singleLine = true, colors = fieldColors, shape = RoundedCornerShape(12.dp))
        Spacer(Modifier.height(12.dp))
        // Digits only, at most 10, as on the invoice screen.
        OutlinedTextField(value = phone, onValueChange = { if (it.all { c -> c.isDigit() } && it.length <= 10) phone = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Phone") }, singleLine = true, colors = fieldColors, shape = RoundedCornerShape(12.dp))
        Spacer(Modifier.height(24.dp))

        Text("PAYMENT METHOD", color = MutedText, fontSize = 10.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
        Spacer(Modifier.height(12.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Choosing a method only updates local state. Nothing reaches the caller until
            // Confirm, which sends "Cash", "UPI" or "Card" as the third argument.
            listOf("Cash", "UPI", "Card").forEach { option ->
                val selected = method == option
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(16.dp))
                        .background(if (selected) NeonCyan.copy(alpha = 0.15f) else Color.White.copy(alpha = 0.05f))
                        .border(1.dp, if (selected) NeonCyan else Color.White.copy(alpha = 0.1f), RoundedCornerShape(16.dp))
                        .clickable { method = option }
                        .padding(vertical = 14.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(option, color = if (selected) NeonCyan else Color.Gray, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                }
            }
        }
        Spacer(Modifier.height(28.dp))

        // While isLoading is true the button is disabled, so repeated taps cannot call
        // onProcessPayment again, and a spinner replaces the label.
        Button(
            onClick = { onProcessPayment(name, phone, method) },
            enabled = !isLoading,
            modifier = Modifier.fillMaxWidth().height(60.dp),
            shape = RoundedCornerShape(20.dp),
            colors = ButtonDefaults.buttonColors(containerColor = NeonCyan, disabledContainerColor = NeonCyan.copy(alpha = 0.4f))
        ) {
            if (isLoading) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), color = DeepBlack, strokeWidth = 2.dp)
            } else {
                Text("CONFIRM PAYMENT", color = DeepBlack, fontWeight = FontWeight.Black, fontSize = 16.sp)
            }
        }
    }
}
