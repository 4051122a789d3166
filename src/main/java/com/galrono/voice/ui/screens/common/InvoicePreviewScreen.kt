/*
 * Shows a bill before it is closed. It collects bill, tax, profile, customer and printer-format
 * state from VoiceBillingViewModel and derives subtotal, tax and total from the bill lines. It
 * renders a receipt preview, a format picker and customer fields, and offers print and WhatsApp
 * export. Edits go back through view-model setters, and the collected state then recomposes the
 * screen. The receipt reports a captured Bitmap into local state, which printing later passes on,
 * and the final button navigates to "payment_confirmation".
 */
package com.galrono.voice.ui.screens.common

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.Print
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galrono.voice.components.ActionCard
import com.galrono.voice.components.PaymentHeader
import com.galrono.voice.components.ThermalReceipt
import com.galrono.voice.components.BottomNavBar
import com.galrono.voice.ui.theme.DeepBlack
import com.galrono.voice.ui.theme.MintGreen
import com.galrono.voice.ui.theme.NeonCyan
import com.galrono.voice.utils.ExportUtils
import com.galrono.voice.viewmodels.VoiceBillingViewModel
import java.util.Locale

/**
 * Screen entry point; userRole, isStaffEnabled and isVoiceEnabled are not used here beyond being
 * forwarded to BottomNavBar, and onBack goes only to PaymentHeader.
 */
@Composable
fun InvoicePreviewScreen(viewModel: VoiceBillingViewModel, onBack: () -> Unit, onNavigate: (String) -> Unit, userRole: String = "admin", isStaffEnabled: Boolean = false, isVoiceEnabled: Boolean = true) {
    val billItems by viewModel.billItems.collectAsState()
    val isGstEnabled by viewModel.isGstEnabled.collectAsState()
    val gstRate by viewModel.gstRate.collectAsState()
    val userProfile by viewModel.userProfile.collectAsState()
    val ownerProfile by viewModel.ownerProfile.collectAsState()
    val context = LocalContext.current

    val customerName by viewModel.customerName.collectAsState()
    val customerPhone by viewModel.customerPhone.collectAsState()
    val printerFormat by viewModel.printerFormat.collectAsState()
    val sessionInvoiceId by viewModel.sessionInvoiceId.collectAsState()

    // Stays null until ThermalReceipt invokes onBitmapCaptured, so a print tapped before that
    // passes a null qrBitmap; being held with remember, it is not saved across a configuration
    // change.
    var invoiceBitmap by remember { mutableStateOf<Bitmap?>(null) }

    // The owner profile wins when present; the signed-in user's profile is the fallback, and both
    // can be null.
    val displayUser = ownerProfile ?: userProfile
    // Exact string match against the same literal passed to setPrinterFormat below; "A4" or any
    // other value counts as non-thermal.
    val isThermal = printerFormat == "Thermal 80mm"

    // Commas are stripped before parsing, so "1,250.50" adds 1250.5, while any text that still
    // fails to parse silently adds 0.0; an empty bill gives 0.0.
    val subtotal = billItems.sumOf { it.totalPrice.replace(",", "").toDoubleOrNull() ?: 0.0 }
    // gstRate is a percentage: subtotal 1000 at rate 18 gives tax 180 and total 1180; with GST off
    // the tax is 0.0 whatever the rate.
    val tax = if (isGstEnabled) subtotal * (gstRate / 100.0) else 0.0
    val total = subtotal + tax

    // Locale.US fixes a dot decimal separator with no grouping regardless of device locale, so
    // 1180.0 becomes "1180.00"; these strings feed both the preview and the exports, keeping their
    // figures identical.
    val formattedTotal = String.format(Locale.US, "%.2f", total)
    val formattedSubtotal = String.format(Locale.US, "%.2f", subtotal)
    // Falls back from nickname to name to "Admin", and to "Admin" when userProfile is null; it
    // uses userProfile, not displayUser, so the biller name can differ from the profile shown on
    // the receipt.
    val currentAdminName = userProfile?.let { it.nickname.ifBlank { it.name.ifBlank { "Admin" } } } ?: "Admin"

    // Refresh the profile when the screen opens
    LaunchedEffect(Unit) {
        // Keyed on Unit, so it runs once each time the screen enters composition, not on every
        // recomposition.
        viewModel.refreshProfile()
    }

    // Children are stacked in order: glow, scrolling list, then header and nav bar drawn over the
    // list; the list's 100 dp top and 120 dp bottom content padding let the first and last items
    // scroll clear of those overlays.
    Box(modifier = Modifier.fillMaxSize().background(DeepBlack), contentAlignment = Alignment.TopStart) {
        // Atmospheric Light
        Box(modifier = Modifier.size(300.dp).align(Alignment.TopEnd).offset(x = 100.dp, y = (-50).dp).background(Brush.radialGradient(listOf(MintGreen.copy(alpha = 0.1f), Color.Transparent))))

        LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp), contentPadding = PaddingValues(top = 100.dp, bottom = 120.dp)) {
            // 1. Rich Tactile Receipt Preview
            item {
                Box(modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp), contentAlignment = Alignment.Center) {
                    // Thermal previews are narrower (280 dp vs 400 dp) with square-cornered
                    // shadows, matching the format chosen below.
                    Box(
                        Modifier
                            .width(if (isThermal) 280.dp else 400.dp)
                            .shadow(24.dp, if (isThermal) RoundedCornerShape(0.dp) else RoundedCornerShape(12.dp))
                    ) {
                        // The preview always passes status "PENDING", and amounts go in as the
                        // preformatted strings, not doubles.
                        ThermalReceipt(
                            items = billItems,
                            subtotal = formattedSubtotal,
                            total = formattedTotal,
                            status = "PENDING",
                            isGstEnabled = isGstEnabled,
                            gstRate = gstRate,
                            userData = displayUser,
                            customerName = customerName,
                            customerPhone = customerPhone,
                            invoiceId = sessionInvoiceId,
                            adminName = currentAdminName,
                            onBitmapCaptured = { invoiceBitmap = it }
                        )
                    }
                }
            }

            // 2. Print Settings
            item {
                Text("Print Settings", color = NeonCyan, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(12.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Selection is decided by comparing the stored format string; a click writes
                    // back through the view model, and the re-collected value flips isThermal and
                    // the receipt width.
                    PrinterOption("Standard A4", printerFormat == "A4", Modifier.weight(1f)) { viewModel.setPrinterFormat("A4") }
                    PrinterOption("Thermal 80mm", printerFormat == "Thermal 80mm", Modifier.weight(1f)) { viewModel.setPrinterFormat("Thermal 80mm") }
                }
                Spacer(Modifier.height(24.dp))
            }

            // 3. Customer info
            item {
                Text("Customer Details (Optional)", color = NeonCyan, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(12.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // The current phone is passed along so the setter receives both values
                    // together.
                    OutlinedTextField(value = customerName, onValueChange = { viewModel.setCustomerDetails(it, customerPhone) }, modifier = Modifier.weight(1f), textStyle = MaterialTheme.typography.bodySmall.copy(color = Color.White), label = { Text("Name") }, singleLine = true, colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = NeonCyan, unfocusedBorderColor = Color.White.copy(0.1f), focusedLabelColor = NeonCyan, unfocusedLabelColor = Color.Gray), shape = RoundedCornerShape(12.dp))
                    // Input with any non-digit or more than 10 characters is dropped whole, not
                    // trimmed, so pasting "98765-43210" leaves the field unchanged; an empty
                    // string passes the check, so clearing works.
                    OutlinedTextField(value = customerPhone, onValueChange = { if (it.all { char -> char.isDigit() } && it.length <= 10) viewModel.setCustomerDetails(customerName, it) }, modifier = Modifier.weight(1f), textStyle = MaterialTheme.typography.bodySmall.copy(color = Color.White), label = { Text("Phone") }, singleLine = true, colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = NeonCyan, unfocusedBorderColor = Color.White.copy(0.1f), focusedLabelColor = NeonCyan, unfocusedLabelColor = Color.Gray), shape = RoundedCornerShape(12.dp))
                }
                Spacer(Modifier.height(32.dp))
            }

            // 4. Export Actions
            item { Text("Export Receipt", color = NeonCyan, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall); Spacer(Modifier.height(12.dp)) }
            item {
                // Printing gets the captured bitmap as qrBitmap plus the thermal flag, while the
                // WhatsApp share gets neither; both receive the same formatted totals, customer
                // details and invoice id as the preview.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                    // Printing uses the captured receipt bitmap
                    ActionCard(Icons.Rounded.Print, "PRINT RECEIPT", Modifier.weight(1f)) { ExportUtils.printReceipt(context, billItems, formattedTotal, displayUser, customerName, customerPhone, isThermal, sessionInvoiceId, qrBitmap = invoiceBitmap, billedBy = currentAdminName, subtotal = formattedSubtotal, gstRate = gstRate, isGstEnabled = isGstEnabled) }
                    ActionCard(Icons.Rounded.Share, "WHATSAPP", Modifier.weight(1f)) { ExportUtils.shareToWhatsApp(context, billItems, formattedTotal, displayUser, customerName, customerPhone, invoiceId = sessionInvoiceId, billedBy = currentAdminName, subtotal = formattedSubtotal, gstRate = gstRate, isGstEnabled = isGstEnabled) }
                }
            }

            item { Spacer(Modifier.height(24.dp)) }

            // 5. Final Action
            item {
                // The click only calls onNavigate with "payment_confirmation"; nothing in this
                // screen itself writes the sale.
                Button(onClick = { onNavigate("payment_confirmation") }, Modifier.fillMaxWidth().height(64.dp).shadow(20.dp, RoundedCornerShape(24.dp), ambientColor = NeonCyan, spotColor = NeonCyan), shape = RoundedCornerShape(24.dp), colors = ButtonDefaults.buttonColors(containerColor = NeonCyan)) {
                    Text("Record sale & close bill", fontWeight = FontWeight.Black, fontSize = 16.sp, color = DeepBlack)
                    Spacer(Modifier.width(12.dp))
                    Icon(Icons.AutoMirrored.Rounded.ArrowForward, null, tint = DeepBlack)
                }
            }
        }

        // Declared after the LazyColumn so it draws above the scrolling content; statusBarsPadding
        // keeps it below the system status bar.
        PaymentHeader(Modifier.fillMaxWidth().statusBarsPadding(), onBack)
        BottomNavBar(
            Modifier.align(Alignment.BottomCenter).padding(bottom = 32.dp),
            Icons.AutoMirrored.Rounded.ReceiptLong,
            onNavigate,
            userRole = userRole,
            isStaffEnabled = isStaffEnabled,
            isVoiceEnabled = isVoiceEnabled
        )
    }
}

/**
 * Selectable tile for the format picker; clip comes before clickable so the touch ripple stays
 * inside the rounded shape, and padding comes after it so the padded area is part of the tap
 * target.
 */
@Composable
fun PrinterOption(label: String, isSelected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(modifier = modifier.clip(RoundedCornerShape(16.dp)).background(if (isSelected) NeonCyan.copy(alpha = 0.15f) else Color.White.copy(alpha = 0.05f)).border(1.dp, if (isSelected) NeonCyan else Color.White.copy(alpha = 0.1f), RoundedCornerShape(16.dp)).clickable(onClick = onClick).padding(vertical = 12.dp), contentAlignment = Alignment.Center) { Text(text = label, color = if (isSelected) NeonCyan else Color.Gray, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
}
