/*
 * Shows the voice-driven bill and ties it to VoiceBillingViewModel. The screen collects the view
 * model's flows, and every change (listening, variant choices, custom prices, row edits) goes back
 * through view model calls. The subtotal, GST and total are computed here from the rows'
 * totalPrice strings and the GST settings. The variant picker, the row editor and the syncing
 * dialog are called after the main Box, so they sit over it. The screen stops listening when it
 * leaves composition, loads the profile if it is missing, and starts a smart pricing sync only
 * when the manager reports one is due today.
 */
package com.galrono.voice.ui.screens.common

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.galrono.voice.components.BottomNavBar
import com.galrono.voice.components.CompactPOSHeader
import com.galrono.voice.components.POSSummaryPanel
import com.galrono.voice.components.VoiceOrbSection
import com.galrono.voice.models.BillItem
import com.galrono.voice.smartpricing.SmartPricingManager
import com.galrono.voice.smartpricing.SmartVariant
import com.galrono.voice.ui.theme.DeepBlack
import com.galrono.voice.ui.theme.ErrorRed
import com.galrono.voice.ui.theme.MintGreen
import com.galrono.voice.ui.theme.MutedText
import com.galrono.voice.ui.theme.NeonCyan
import com.galrono.voice.viewmodels.VoiceBillingViewModel
import java.util.Locale

/**
 * The live bill: the mic (RECORD_AUDIO is asked for before it first starts), the spoken rows, the
 * price variants waiting for a choice, and the total with GST, which SAVE takes to the invoice.
 */
@Composable
fun LiveVoiceBillingScreen(
    viewModel: VoiceBillingViewModel,
    onNavigateBack: () -> Unit,
    onNavigateToInvoice: () -> Unit,
    onNavigateTo: (String) -> Unit,
    userRole: String?,
    hasStaffManagement: Boolean,
    isEnabled: Boolean
) {
    val context = LocalContext.current
    val billItems by viewModel.billItems.collectAsState()
    // The State object is kept as well as its value because BillItemContent receives the State
    // itself rather than a snapshot of the flag.
    val isListeningState = viewModel.isListening.collectAsState()
    val isListening = isListeningState.value
    val micStatus by viewModel.micStatus.collectAsState()
    val micTimer by viewModel.micTimer.collectAsState()
    val partialText by viewModel.partialText.collectAsState()
    val pendingVariants by viewModel.pendingVariants.collectAsState()
    val smartPricingStatus by viewModel.smartPricingStatus.collectAsState()
    val smartPricingHint by viewModel.smartPricingHint.collectAsState()
    val cacheStatus by viewModel.cacheStatus.collectAsState()
    val isSmartPricingSyncing by viewModel.isSmartPricingSyncing.collectAsState()
    val isGstEnabled by viewModel.isGstEnabled.collectAsState()
    val gstRate by viewModel.gstRate.collectAsState()
    val userProfile by viewModel.userProfile.collectAsState()

    // The row being edited, or null; the edit dialog is open exactly while this holds a row. It is
    // passed as a MutableState to BillItemContent.
    val editingItem = remember { mutableStateOf<BillItem?>(null) }
    // A missing role counts as admin, which gives the settings action and the admin navigation
    // bar.
    val role = userRole ?: "admin"
    // As in BottomNavBar, staff always have the mic, whatever the voice billing switch says.
    val isVoiceAllowed = isEnabled || role == "staff"
    // A blank or missing business name falls back to a fixed default.
    val storeName = userProfile?.businessName?.ifBlank { null } ?: "GalroNo AI"

    // The mic starts only once RECORD_AUDIO is granted; a refusal leaves it off.
    val micPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) viewModel.toggleListening()
    }
    // Stopping never needs permission or the voice switch. Starting needs isVoiceAllowed first,
    // then either a granted permission or a request whose callback starts listening. When voice is
    // not allowed and the mic is off, a click does nothing.
    val onMicClick: () -> Unit = {
        if (isListening) {
            viewModel.toggleListening()
        } else if (isVoiceAllowed) {
            // When the permission is already granted, listening starts at once without a prompt.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                viewModel.toggleListening()
            } else {
                // The outcome arrives in the launcher callback above, which toggles listening only
                // on a grant.
                micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }
        }
    }

    // Leaving the screen ends the listening session.
    DisposableEffect(Unit) {
        // Keyed on Unit, so this runs once, when the screen leaves composition.
        onDispose { viewModel.stopListening() }
    }

    // A view model made before sign-in has no profile, so no store, until it is loaded here.
    LaunchedEffect(userRole) {
        // Reads the flow's current value rather than the collected state, and runs again whenever
        // userRole changes.
        if (viewModel.userProfile.value == null) viewModel.refreshProfile()
    }

    // Smart pricing learns from the bill history once a day, behind the "Setting up" dialog.
    LaunchedEffect(userProfile?.smartPricingEnabled) {
        // Runs again whenever the smartPricingEnabled flag changes, including when the profile
        // first arrives.
        val manager = SmartPricingManager.getInstance(context)
        if (userProfile?.smartPricingEnabled == true && manager.shouldSyncToday()) {
            // The day is marked before the sync is started, not after it finishes.
            manager.markSynced()
            viewModel.syncSmartPricing()
        }
    }

    // Same rule as completeCheckout: GST on the whole subtotal, split evenly into CGST and SGST.
    val subtotal = billItems.sumOf { it.totalPrice.replace(",", "").toDoubleOrNull() ?: 0.0 }
    // Commas are stripped before parsing, and rows that don't parse count as 0. Example: rows
    // "1,250.00" and "250.00" give a subtotal of 1500. At a rate of 18 that gives GST 270, shown
    // as CGST 135 + SGST 135, and a total of 1770.
    val totalGst = if (isGstEnabled) gstRate / 100.0 * subtotal else 0.0
    val total = subtotal + totalGst

    Box(modifier = Modifier.fillMaxSize().background(DeepBlack)) {
        // Atmospheric Light
        Box(modifier = Modifier.size(300.dp).align(Alignment.TopEnd).offset(x = 100.dp, y = (-50).dp).background(Brush.radialGradient(listOf(NeonCyan.copy(alpha = 0.1f), Color.Transparent))))

        Column(modifier = Modifier.fillMaxSize()) {
            CompactPOSHeader(
                isListening = isListening,
                partialText = partialText,
                onBack = onNavigateBack,
                // Admins open settings here; every other role gets the logout icon and logs out.
                onSettings = { if (role == "admin") onNavigateTo("settings") else onNavigateTo("logout_trigger") },
                onMicClick = onMicClick,
                userRole = role,
                storeName = storeName
            )

            // Mic and smart pricing status
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // While listening, micTimer seconds are shown as mm:ss, e.g. 75 shows "01:15". Any
                // other status is shown as it is, in grey.
                Text(
                    if (micStatus == "LISTENING") "$micStatus ${String.format(Locale.US, "%02d:%02d", micTimer / 60, micTimer % 60)}" else micStatus,
                    color = if (micStatus == "LISTENING") MintGreen else Color.Gray,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
                // Empty statuses are dropped before joining, so a single status shows without a
                // stray separator. The text turns red only when smartPricingStatus is "NOT FOUND".
                Text(
                    listOf(smartPricingStatus, cacheStatus).filter { it.isNotEmpty() }.joinToString(" · "),
                    color = if (smartPricingStatus == "NOT FOUND") ErrorRed else NeonCyan,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
            }
            // The hint line takes no space when the hint is empty.
            if (smartPricingHint.isNotEmpty()) {
                Text(smartPricingHint, color = MutedText, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 24.dp))
            }

            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp),
                contentPadding = PaddingValues(top = 8.dp, bottom = 8.dp)
            ) {
                // There are three states. With no rows and voice allowed, a prompt and a tappable
                // orb are shown. With no rows and voice not allowed, a notice is shown. Otherwise
                // the bill rows are shown.
                if (billItems.isEmpty()) {
                    if (isVoiceAllowed) {
                        item(content = ComposableSingletons.emptyStateItem)
                        item {
                            // Tapping the orb does exactly what the header mic does. indication =
                            // null turns off the ripple, and the interaction source is remembered
                            // so it survives recomposition.
                            Box(
                                modifier = Modifier.fillMaxWidth().clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                    onClick = onMicClick
                                ),
                                contentAlignment = Alignment.Center
                            ) {
                                VoiceOrbSection(isListening = isListening)
                            }
                        }
                    } else {
                        item {
                            Text(
                                "Voice billing is turned off for this store.",
                                color = Color.Gray,
                                fontSize = 16.sp,
                                modifier = Modifier.fillMaxWidth().padding(vertical = 80.dp)
                            )
                        }
                    }
                } else {
                    // Each row is keyed by its own instance, so equal rows (the same variant chosen
                    // twice) still get keys of their own, and a row's swipe state stays with it.
                    items(
                        count = billItems.size,
                        key = BillItemsKey({ System.identityHashCode(it) }, billItems),
                        contentType = BillItemsContentType(BillItemsDefaultContentType, billItems)
                    ) { index ->
                        BillItemContent(billItems, viewModel, isListeningState, editingItem)(this, index)
                    }
                }
            }

            // Totals
            if (billItems.isNotEmpty()) {
                // The subtotal and GST lines appear only when there are rows; the total panel
                // below is always shown.
                Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 4.dp)) {
                    Text("SUBTOTAL ₹${String.format(Locale.US, "%.2f", subtotal)}", color = Color.Gray, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                    if (isGstEnabled) {
                        // A whole rate is shown without decimals, e.g. 18.0 shows "18" while 2.5
                        // shows "2.5".
                        val rateText = if (gstRate % 1f == 0f) gstRate.toInt().toString() else gstRate.toString()
                        // CGST and SGST are each half of totalGst and are formatted separately, to
                        // two decimals.
                        Text(
                            "GST $rateText% ₹${String.format(Locale.US, "%.2f", totalGst)} (CGST ₹${String.format(Locale.US, "%.2f", totalGst / 2.0)} + SGST ₹${String.format(Locale.US, "%.2f", totalGst / 2.0)})",
                            color = Color.Gray,
                            fontSize = 10.sp,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }
            }
            // The panel's onCloseShift is what opens the invoice.
            POSSummaryPanel(total = String.format(Locale.US, "%.2f", total), onCloseShift = onNavigateToInvoice)
            // Room for the bottom nav bar drawn over this column
            Spacer(modifier = Modifier.height(124.dp))
        }

        // Drawn after the column, so it sits over it. It gets the raw isEnabled flag, not
        // isVoiceAllowed.
        BottomNavBar(Modifier.align(Alignment.BottomCenter).padding(bottom = 32.dp), Icons.Rounded.Mic, onNavigateTo, role, hasStaffManagement, isEnabled)
    }

    // Price variants: one spoken item at a time, oldest first
    pendingVariants.entries.firstOrNull()?.let { (key, variants) ->
        VariantPickerDialog(viewModel, key, variants)
    }

    // Apply hands the view model both the original row and its edited copy, then closes the
    // dialog. Dismiss closes it with the row unchanged.
    editingItem.value?.let { item ->
        EditBillItemDialog(
            item = item,
            onDismiss = { editingItem.value = null },
            onApply = { updated ->
                viewModel.updateBillItem(item, updated)
                editingItem.value = null
            }
        )
    }

    // Its dismiss request does nothing, so back and outside taps can't close it. It goes away only
    // when isSmartPricingSyncing turns false.
    if (isSmartPricingSyncing) {
        AlertDialog(
            onDismissRequest = { },
            confirmButton = ComposableSingletons.blankContent,
            text = ComposableSingletons.syncingContent,
            containerColor = Color(0xFF101015)
        )
    }
}

/**
 * Offers the price choices for one pending key. Each way out is a view model call with that key: a
 * variant row (through LiveVoiceBillingItemContent), a custom price via Add, or a dismissal by
 * Cancel or by tapping outside.
 */
@Composable
private fun VariantPickerDialog(viewModel: VoiceBillingViewModel, key: String, variants: List<SmartVariant>) {
    // The key has the form qty|unit|name.
    val parts = key.split("|")
    // Keyed on key, so when the next pending entry appears, the price field and checkbox start
    // empty again.
    var customPrice by remember(key) { mutableStateOf("") }
    var saveAsVariant by remember(key) { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = { viewModel.dismissVariant(key) },
        containerColor = Color(0xFF101015),
        title = {
            Column {
                Text("CHOOSE PRICE", color = NeonCyan, fontSize = 10.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
                // A three-part key such as "2|kg|rice" shows as "Rice · 2 kg"; any other shape
                // shows the raw key.
                Text(
                    if (parts.size == 3) "${parts[2].replaceFirstChar { it.uppercase() }} · ${parts[0]} ${parts[1]}" else key,
                    color = Color.White,
                    fontWeight = FontWeight.Bold
                )
            }
        },
        text = {
            Column {
                // Capped at 240.dp, so a long variant list scrolls inside the dialog.
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    items(
                        count = variants.size,
                        key = VariantItemsKey({ v: SmartVariant -> v.price }, variants),
                        contentType = LiveVoiceBillingItemContentType(VariantItemsDefaultContentType, variants)
                    ) { index ->
                        LiveVoiceBillingItemContent(variants, viewModel, key, variants)(this, index)
                    }
                }
                Spacer(modifier = Modifier.height(16.dp))
                // Custom price
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The text is kept as typed and parsed only when Add is pressed.
                    OutlinedTextField(
                        value = customPrice,
                        onValueChange = { customPrice = it },
                        modifier = Modifier.weight(1f),
                        placeholder = ComposableSingletons.zeroAmountText,
                        prefix = { Text("₹", color = Color.Gray) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White, focusedBorderColor = NeonCyan, unfocusedBorderColor = Color.White.copy(0.1f)),
                        shape = RoundedCornerShape(12.dp)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    // Text that doesn't parse, such as "" or "12a", makes Add do nothing. The
                    // checkbox value goes along with the price.
                    Button(
                        onClick = { customPrice.toDoubleOrNull()?.let { viewModel.addCustomPrice(key, it, saveAsVariant) } },
                        colors = ButtonDefaults.buttonColors(containerColor = NeonCyan),
                        shape = RoundedCornerShape(12.dp),
                        content = ComposableSingletons.addButtonLabel
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The checkbox is read only by the Add call, so it affects custom prices
                    // alone.
                    Checkbox(
                        checked = saveAsVariant,
                        onCheckedChange = { saveAsVariant = it },
                        colors = CheckboxDefaults.colors(checkedColor = NeonCyan, uncheckedColor = Color.Gray, checkmarkColor = DeepBlack)
                    )
                    Text("Remember this price", color = Color.Gray, fontSize = 12.sp)
                }
            }
        },
        confirmButton = ComposableSingletons.placeholderContent,
        dismissButton = {
            TextButton(onClick = { viewModel.dismissVariant(key) }, content = ComposableSingletons.cancelTextButtonLabel)
        }
    )
}

/**
 * Edits the row's fields as plain strings held in local state. Nothing reaches the row until
 * Apply, which passes onApply a copy with the unit price and line total recomputed.
 */
@Composable
private fun EditBillItemDialog(item: BillItem, onDismiss: () -> Unit, onApply: (BillItem) -> Unit) {
    // All four fields are keyed on the item, so opening a different row reloads them.
    var name by remember(item) { mutableStateOf(item.name) }
    var qty by remember(item) { mutableStateOf(item.qty) }
    var unit by remember(item) { mutableStateOf(item.unit) }
    var unitPrice by remember(item) { mutableStateOf(item.unitPrice) }
    // Shared by all four fields, so they look the same.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = Color.White,
        unfocusedTextColor = Color.White,
        focusedBorderColor = NeonCyan,
        unfocusedBorderColor = Color.White.copy(0.1f),
        focusedLabelColor = NeonCyan,
        unfocusedLabelColor = Color.Gray
    )

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Color(0xFF101015),
        title = { Text("Edit Item", color = Color.White, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = name, onValueChange = { name = it }, label = ComposableSingletons.itemNameHeader, singleLine = true, colors = fieldColors, shape = RoundedCornerShape(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(value = qty, onValueChange = { qty = it }, label = ComposableSingletons.qtyHeader, modifier = Modifier.weight(1f), singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), colors = fieldColors, shape = RoundedCornerShape(12.dp))
                    OutlinedTextField(value = unit, onValueChange = { unit = it }, label = ComposableSingletons.unitHeader, modifier = Modifier.weight(1f), singleLine = true, colors = fieldColors, shape = RoundedCornerShape(12.dp))
                }
                // Example: a price of "1,200.5" with quantity "2" gives unitPrice "1200.50" and
                // totalPrice "2401.00". The name, quantity and unit are saved as typed.
                OutlinedTextField(value = unitPrice, onValueChange = { unitPrice = it }, label = ComposableSingletons.unitPriceHeader, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), colors = fieldColors, shape = RoundedCornerShape(12.dp))
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    // The line total follows the view model's rules: a missing quantity counts as
                    // 1 and an unparseable price as 0, in the same "%.2f" form.
                    val price = unitPrice.replace(",", "").toDoubleOrNull() ?: 0.0
                    onApply(
                        item.copy(
                            name = name,
                            qty = qty,
                            unit = unit,
                            unitPrice = String.format(Locale.US, "%.2f", price),
                            totalPrice = String.format(Locale.US, "%.2f", (qty.toDoubleOrNull() ?: 1.0) * price)
                        )
                    )
                },
                colors = ButtonDefaults.buttonColors(containerColor = NeonCyan),
                shape = RoundedCornerShape(12.dp),
                content = ComposableSingletons.applyButtonLabel
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletons.cancelButtonLabel)
        }
    )
}
