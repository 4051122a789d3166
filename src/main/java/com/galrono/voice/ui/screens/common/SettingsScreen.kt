/*
 * Builds the settings screen as one scrolling list of sections, some shown only to admins. Profile
 * data is read from the auth view model, and the billing options (GST on or off, GST rate, bill
 * language) from the billing view model, both as Compose state. Each control writes straight back
 * through those view models, and the screen redraws when their flows emit again. Local state holds
 * the dialog flag, the QR address, a sync flag and edit fields seeded from the profile; those
 * fields feed the edit dialog, the profile card and the header. A fixed header and a bottom bar
 * are drawn over the list, and a small picker renders the GST rate choices.
 */
package com.galrono.voice.ui.screens.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.ContactSupport
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Logout
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.People
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.QrCode
import androidx.compose.material.icons.rounded.Receipt
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Update
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.galrono.voice.components.BottomNavBar
import com.galrono.voice.components.PremiumHeader
import com.galrono.voice.components.SettingsCard
import com.galrono.voice.components.SettingsSectionHeader
import com.galrono.voice.smartpricing.SmartPricingManager
import com.galrono.voice.ui.theme.DeepBlack
import com.galrono.voice.ui.theme.NeonCyan
import com.galrono.voice.viewmodels.AuthViewModel
import com.galrono.voice.viewmodels.VoiceBillingViewModel
import java.util.Calendar
import kotlinx.coroutines.launch

/**
 * Top-level composable lambdas with fixed label text and styling; they hold no state, so one
 * instance can be shared by any slot of matching type.
 */
private val shopProfileSettingsTitle: @Composable () -> Unit = { Text("Shop Profile Settings", color = NeonCyan, fontSize = 20.sp, fontWeight = FontWeight.Black) }

private val ownerNameLabel: @Composable () -> Unit = { Text("Owner Name", fontSize = 12.sp) }

private val shopBusinessNameLabel: @Composable () -> Unit = { Text("Shop/Business Name", fontSize = 12.sp) }

private val businessPhoneLabel: @Composable () -> Unit = { Text("Business Phone", fontSize = 12.sp) }

private val gstinLabel: @Composable () -> Unit = { Text("GSTIN (Optional)", fontSize = 12.sp) }

private val shopAddressLabel: @Composable () -> Unit = { Text("Shop Address", fontSize = 12.sp) }

/**
 * Has a RowScope receiver so it matches the content slot of a Material Button.
 */
private val saveChangesLabel: @Composable RowScope.() -> Unit = { Text("SAVE CHANGES", color = DeepBlack, fontWeight = FontWeight.Black) }

/**
 * Decorative delete icon: the null content description leaves it without an accessibility label,
 * and its red is drawn at 60% opacity.
 */
private val deleteIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Delete, null, tint = Color.Red.copy(alpha = 0.6f)) }


/**
 * Gathers state from both view models and lays out the screen; userRole decides which sections
 * appear, and navigation and sign-out are left to the caller's callbacks, with onNavigateTo
 * receiving route strings such as "staff" or "subscription_manage".
 */
@Composable
fun SettingsScreen(
    viewModel: VoiceBillingViewModel,
    onNavigateBack: () -> Unit,
    onLogout: () -> Unit,
    onNavigateTo: (String) -> Unit,
    userRole: String? = "admin",
    authViewModel: AuthViewModel
) {
    // The State object is kept as well as the delegated value below, because the smart pricing
    // sync is handed this State so it can read whatever profile is current when it looks, not a
    // value taken at this composition.
    val userProfileState = authViewModel.currentUserProfile.collectAsState()
    val userProfile by userProfileState
    
    // These flows come from the billing view model; toggling GST or picking a rate or language
    // only calls its setters, and the new values come back through these collections.
    val isGstEnabled by viewModel.isGstEnabled.collectAsState()
    val gstRate by viewModel.gstRate.collectAsState()
    val language by viewModel.language.collectAsState()
    // A plain list read on each composition, not a flow, so the picker's options follow whatever
    // list the view model returns.
    val availableRates = viewModel.standardGstRates
    
    val scope = rememberCoroutineScope()
    val context = androidx.compose.ui.platform.LocalContext.current
    // Any role other than exactly "staff" counts as admin, including the default "admin" and a
    // null role; for example userRole = null shows every section.
    val isAdmin = userRole != "staff"
    // Remembered so the formatter is built once per screen instance; it uses the device locale, so
    // month abbreviations follow the system language, with a two-digit day, short month and
    // four-digit year.
    val dateFormatter = remember { java.text.SimpleDateFormat("dd MMM yyyy", java.util.Locale.getDefault()) }

    // Edit Profile State
    var showEditProfileDialog by remember { mutableStateOf(false) }
    // These start empty and are filled by the effect below once a profile arrives; until then the
    // profile card and header fall back to their default text.
    var editBusinessName by remember { mutableStateOf("") }
    var editPhone by remember { mutableStateOf("") }
    var editGst by remember { mutableStateOf("") }
    var editAddress by remember { mutableStateOf("") }
    var editName by remember { mutableStateOf("") }
    
    // QR Code State
    var qrCodeUrl by remember { mutableStateOf("") }
    
    // Opens the system content picker; a chosen image is not uploaded here but handed on to the
    // "qr_crop" route, and a cancelled pick (null uri) does nothing.
    val imagePickerLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        contract = androidx.activity.result.contract.ActivityResultContracts.GetContent()
    ) { uri: android.net.Uri? -> 
        if (uri != null) {
            // The uri is encoded so its own slashes and colons stay inside one route segment
            // instead of splitting the route string.
            onNavigateTo("qr_crop/${android.net.Uri.encode(uri.toString())}")
        }
    }

    // Reruns whenever a new profile object is emitted and overwrites every edit field plus the QR
    // address, so text typed but not saved is replaced if the profile changes while the dialog is
    // open; a null profile leaves the fields as they are.
    LaunchedEffect(userProfile) {
        userProfile?.let { profile ->
            editName = profile.name
            editBusinessName = profile.businessName
            editPhone = profile.mobile
            editGst = profile.gstNumber
            editAddress = profile.address
            qrCodeUrl = profile.qrCodeUrl
        }
    }

    // The dialog only edits the local fields, and nothing reaches the view model until Save is
    // pressed; dismissing keeps the typed values in the fields until the next profile emission
    // resets them.
    if (showEditProfileDialog) {
        // Platform default width is turned off so the 95% width and 85% height fractions take
        // effect; Save sends the five text fields as one map to updateProfile and closes the
        // dialog, leaving the QR address out of that map.
        AlertDialog(
            onDismissRequest = { showEditProfileDialog = false },
            containerColor = Color(0xFF0F0F0F),
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .fillMaxHeight(0.85f),
            title = { Text("Edit Profile", color = Color.White, fontWeight = FontWeight.Bold) },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                ) {
                    // Each field writes straight into its remembered variable, so the profile card
                    // and the header outside the dialog update as the user types.
                    OutlinedTextField(
                        value = editName,
                        onValueChange = { editName = it },
                        label = { Text("Your Name", color = Color.Gray) },
                        textStyle = MaterialTheme.typography.bodyMedium,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White, unfocusedTextColor = Color.White,
                            focusedBorderColor = NeonCyan
                        ),
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp)
                    )
                    OutlinedTextField(
                        value = editBusinessName,
                        onValueChange = { editBusinessName = it },
                        label = { Text("Business Name", color = Color.Gray) },
                        textStyle = MaterialTheme.typography.bodyMedium,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White, unfocusedTextColor = Color.White,
                            focusedBorderColor = NeonCyan
                        ),
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp)
                    )
                    // A change is accepted only if the whole new text is digits and at most 10
                    // characters long, otherwise the old value stays; e.g. pasting "98765 43210"
                    // is rejected outright because of the space, while "9876543210" passes.
                    OutlinedTextField(
                        value = editPhone,
                        onValueChange = { if (it.all { char -> char.isDigit() } && it.length <= 10) editPhone = it },
                        label = { Text("Phone Number", color = Color.Gray) },
                        textStyle = MaterialTheme.typography.bodyMedium,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White, unfocusedTextColor = Color.White,
                            focusedBorderColor = NeonCyan
                        ),
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp)
                    )
                    // Free text with no format check, unlike the phone field.
                    OutlinedTextField(
                        value = editGst,
                        onValueChange = { editGst = it },
                        label = { Text("GST Number", color = Color.Gray) },
                        textStyle = MaterialTheme.typography.bodyMedium,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White, unfocusedTextColor = Color.White,
                            focusedBorderColor = NeonCyan
                        ),
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp)
                    )
                    // Address is the only multi-line field, growing from two to three visible
                    // lines.
                    OutlinedTextField(
                        value = editAddress,
                        onValueChange = { editAddress = it },
                        label = { Text("Shop Address", color = Color.Gray) },
                        textStyle = MaterialTheme.typography.bodyMedium,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White, unfocusedTextColor = Color.White,
                            focusedBorderColor = NeonCyan
                        ),
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        minLines = 2,
                        maxLines = 3
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        authViewModel.updateProfile(mapOf(
                            "name" to editName,
                            "businessName" to editBusinessName,
                            "mobile" to editPhone,
                            "gstNumber" to editGst,
                            "address" to editAddress
                        ))
                        showEditProfileDialog = false
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = NeonCyan),
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Text("Save Changes", color = DeepBlack, fontWeight = FontWeight.Bold)
                }
            },
            properties = androidx.compose.ui.window.DialogProperties(usePlatformDefaultWidth = false)
        )
    }

    // Box children are drawn in order, so the header and bottom bar placed after the list sit on
    // top of it; the list's top and bottom content padding keep its first and last items clear of
    // them.
    Box(modifier = Modifier.fillMaxSize().background(DeepBlack)) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp),
            contentPadding = PaddingValues(top = 110.dp, bottom = 130.dp)
        ) {
            // In this first item, the heading text is the only part that changes with the role.
            item {
                Text(
                    text = if (isAdmin) "System Settings" else "Terminal Settings", 
                    style = MaterialTheme.typography.headlineMedium,
                    color = Color.White,
                    fontWeight = FontWeight.Black
                )
                Spacer(Modifier.height(32.dp))
            }

            // 1. PROFILE SECTION (Visible to Admin)
            if (isAdmin) {
                item {
                    SettingsSectionHeader("PROFILE")
                    Spacer(Modifier.height(16.dp))
                    // Title and subtitle read the edit fields, not the saved profile, so they also
                    // show text typed but not yet saved; empty fields fall back to prompt text.
                    SettingsCard(
                        icon = Icons.Rounded.Person,
                        title = if (editBusinessName.isNotEmpty()) editBusinessName else "Your Profile",
                        subtitle = if (editName.isNotEmpty()) editName else "Update your shop details",
                        showArrow = true,
                        onClick = { showEditProfileDialog = true }
                    )
                    
                    Spacer(Modifier.height(16.dp))
                    // Tapping the card always opens the picker; the trailing slot shows a preview
                    // and a remove button only while a QR address is set.
                    SettingsCard(
                        icon = Icons.Rounded.QrCode,
                        title = "Receipt QR Code",
                        subtitle = if (qrCodeUrl.isNotEmpty()) "Change or Remove QR Code" else "Upload QR for bill receipt",
                        onClick = { imagePickerLauncher.launch("image/*") }
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            if (qrCodeUrl.isNotEmpty()) {
                                // A value starting with "data:image" is treated as an inline
                                // base64 image and decoded here; anything else is passed to Coil's
                                // AsyncImage as a model to load.
                                if (qrCodeUrl.startsWith("data:image")) {
                                    // Keyed on the address, so decoding runs again only when the
                                    // address changes, not on every recomposition; any exception
                                    // while decoding yields null.
                                    val bitmap = remember(qrCodeUrl) {
                                        try {
                                            // substringAfter returns the whole string when the
                                            // marker is absent, so a data address without
                                            // "base64," is decoded as it stands.
                                            val base64 = qrCodeUrl.substringAfter("base64,")
                                            val bytes = android.util.Base64.decode(base64, android.util.Base64.DEFAULT)
                                            android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                                        } catch (e: Exception) { null }
                                    }
                                    // decodeByteArray also returns null for bytes that are not an
                                    // image; in that case, as after an exception, no preview is
                                    // drawn but the remove button still is.
                                    if (bitmap != null) {
                                        androidx.compose.foundation.Image(
                                            bitmap = bitmap.asImageBitmap(),
                                            contentDescription = "QR Preview",
                                            modifier = Modifier
                                                .size(40.dp)
                                                .border(1.dp, Color.White.copy(0.2f), RoundedCornerShape(8.dp))
                                                .padding(4.dp),
                                            contentScale = ContentScale.Fit
                                        )
                                    }
                                } else {
                                    AsyncImage(
                                        model = qrCodeUrl,
                                        contentDescription = "QR Preview",
                                        modifier = Modifier
                                            .size(40.dp)
                                            .border(1.dp, Color.White.copy(0.2f), RoundedCornerShape(8.dp))
                                            .padding(4.dp),
                                        contentScale = ContentScale.Fit
                                    )
                                }
                                Spacer(Modifier.width(8.dp))
                                // Clears the QR by saving an empty address; the local qrCodeUrl
                                // only empties when the updated profile comes back through the
                                // effect above, which then hides this row.
                                IconButton(onClick = { authViewModel.updateProfile(mapOf("qrCodeUrl" to "")) }) {
                                    Icon(Icons.Rounded.Delete, contentDescription = "Remove QR", tint = Color.Red)
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(24.dp))
                }
            }

            // 2. BILL LANGUAGE
            item {
                SettingsSectionHeader("BILL LANGUAGE")
                Spacer(Modifier.height(16.dp))
                // Two fixed options; the selected one is found by plain string equality with the
                // view model's language, so any other stored value leaves neither option
                // highlighted.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(20.dp))
                        .background(Color.White.copy(0.05f))
                        .padding(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    listOf("English", "Hindi").forEach { lang ->
                        val isSelected = language == lang
                        // weight(1f) gives both options equal width, and clickable comes before
                        // padding so the whole padded box is the tap target.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(14.dp))
                                .background(if (isSelected) NeonCyan else Color.Transparent)
                                .clickable { viewModel.setLanguage(lang) }
                                .padding(vertical = 12.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = lang,
                                color = if (isSelected) DeepBlack else Color.White,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
                Spacer(Modifier.height(24.dp))
            }

            // 3. TAXATION & GST (Visible to Admin)
            if (isAdmin) {
                item {
                    SettingsSectionHeader("TAXATION & BILLING")
                    Spacer(Modifier.height(16.dp))
                    // The subtitle truncates the rate with toInt, so a rate of 2.5 would read
                    // "2%"; the switch only calls toggleGst, and its shown state follows the flow.
                    SettingsCard(
                        icon = Icons.Rounded.Receipt,
                        title = "Taxation (GST)",
                        subtitle = if (isGstEnabled) "${gstRate.toInt()}% GST Enabled" else "Tax-free Billing"
                    ) {
                        Switch(
                            checked = isGstEnabled,
                            onCheckedChange = { viewModel.toggleGst(it) },
                            colors = SwitchDefaults.colors(checkedThumbColor = DeepBlack, checkedTrackColor = NeonCyan)
                        )
                    }

                    // The rate picker is only composed while GST is on; turning GST off removes it
                    // without changing gstRate here.
                    if (isGstEnabled) {
                        Spacer(Modifier.height(16.dp))
                        GstRateSelector(
                            selectedRate = gstRate,
                            rates = availableRates,
                            onRateSelect = { viewModel.setGstRate(it) }
                        )
                    }
                    Spacer(Modifier.height(24.dp))
                }
            }

            // 4. SUBSCRIPTION (Visible to Admin)
            if (isAdmin) {
                item {
                    SettingsSectionHeader("SUBSCRIPTION")
                    Spacer(Modifier.height(16.dp))
                    // A missing profile counts as "UNSUBSCRIBED" and not premium, which falls to
                    // the else branches below.
                    val status = userProfile?.subscriptionStatus ?: "UNSUBSCRIBED"
                    val isPremium = userProfile?.isPremium ?: false
                    
                    // The icon follows isPremium while the text follows subscriptionStatus; the
                    // two are read independently.
                    val statusIcon = if (isPremium) Icons.Rounded.WorkspacePremium else Icons.Rounded.Lock
                    
                    // PREMIUM_ACTIVE and ACTIVE map to the same titles, split by selectedPlan:
                    // exactly "1_SEAT" gives the single-seat text, and any other or null plan
                    // gives the unlimited text; FREE_TRIAL and TRIAL share the trial title.
                    val statusTitle = when (status) {
                        "PREMIUM_ACTIVE" -> if (userProfile?.selectedPlan == "1_SEAT") "1 Seat Plan Active" else "Unlimited Seats Active"
                        "TRIAL_EXPIRED" -> "Trial Expired"
                        "FREE_TRIAL" -> "1-Day Free Trial"
                        "TRIAL" -> "1-Day Free Trial"
                        "ACTIVE" -> if (userProfile?.selectedPlan == "1_SEAT") "1 Seat Plan Active" else "Unlimited Seats Active"
                        else -> "Free Version"
                    }

                    // For PREMIUM_ACTIVE the date tries nextBillingDate first, then premiumExpiry,
                    // then "N/A"; statuses with no branch here, such as ACTIVE or TRIAL, get the
                    // generic subtitle.
                    val statusSubtitle = when (status) {
                        "PREMIUM_ACTIVE" -> "Next Renewal: ${userProfile?.nextBillingDate?.toDate()?.let { dateFormatter.format(it) } ?: userProfile?.premiumExpiry?.toDate()?.let { dateFormatter.format(it) } ?: "N/A"}"
                        "PREMIUM_CANCELLED" -> "Valid Until: ${userProfile?.premiumExpiry?.toDate()?.let { dateFormatter.format(it) } ?: "N/A"}"
                        "TRIAL_EXPIRED" -> "Upgrade required to use Voice Billing"
                        "FREE_TRIAL" -> {
                            // Without a stored trialEndDate, the end shown is the current time
                            // plus 24 hours, recomputed at each composition, so it moves forward
                            // as time passes.
                            val end = userProfile?.trialEndDate?.toDate()
                                ?: Calendar.getInstance().apply { add(Calendar.HOUR, 24) }.time
                            "Expires: ${dateFormatter.format(end)}"
                        }
                        else -> "Manage your plan"
                    }

                    // The card navigates to the subscription route whatever the status is.
                    SettingsCard(
                        icon = statusIcon,
                        title = statusTitle,
                        subtitle = statusSubtitle,
                        showArrow = true,
                        onClick = { onNavigateTo("subscription_manage") }
                    )
                    Spacer(Modifier.height(24.dp))
                }
            }

            // 5. SYSTEM PREFERENCES (Visible to Admin)
            if (isAdmin) {
                item {
                    SettingsSectionHeader("SYSTEM PREFERENCES")
                    Spacer(Modifier.height(16.dp))
                    // This card only navigates; the switches below write through the auth view
                    // model, and their checked state follows the profile flow.
                    SettingsCard(
                        icon = Icons.Rounded.People,
                        title = "Staff Management",
                        subtitle = "Invite and manage terminal access",
                        showArrow = true,
                        onClick = { onNavigateTo("staff") }
                    )
                    
                    Spacer(Modifier.height(16.dp))
                    SettingsCard(
                        icon = Icons.Rounded.WorkspacePremium,
                        title = "Workspace Features",
                        subtitle = "Staff Attendance Management"
                    ) {
                        // Off by default when there is no profile, the same fallback the bottom
                        // bar uses for isStaffEnabled.
                        Switch(
                            checked = userProfile?.staffManagementEnabled ?: false,
                            onCheckedChange = { authViewModel.updateStaffManagement(it) },
                            colors = SwitchDefaults.colors(checkedThumbColor = DeepBlack, checkedTrackColor = NeonCyan)
                        )
                    }

                    Spacer(Modifier.height(16.dp))
                    SettingsCard(
                        icon = Icons.Rounded.Mic,
                        title = "Voice Billing Access",
                        subtitle = "Enable/Disable Voice Billing for staff"
                    ) {
                        // On by default when there is no profile, the same fallback the bottom bar
                        // uses for isVoiceEnabled.
                        Switch(
                            checked = userProfile?.voiceBillingEnabled ?: true,
                            onCheckedChange = { authViewModel.updateVoiceBilling(it) },
                            colors = SwitchDefaults.colors(checkedThumbColor = DeepBlack, checkedTrackColor = NeonCyan)
                        )
                    }

                    Spacer(Modifier.height(16.dp))
                    // Tapping the card opens the config route only when the saved profile has
                    // smart pricing on; otherwise the tap does nothing.
                    SettingsCard(
                        icon = Icons.Rounded.AutoAwesome,
                        title = "Smart Pricing",
                        subtitle = "Auto-fill prices from memory",
                        onClick = { if (userProfile?.smartPricingEnabled == true) onNavigateTo("smart_pricing_config") }
                    ) {
                        // Fetched on each composition of this card; the switch sets its isEnabled
                        // together with the profile update, so the manager is told at once as well
                        // as the profile.
                        val smartPricingManager = SmartPricingManager.getInstance(context)
                        // Remembered inside a lazy list item, so the flag resets if that item
                        // leaves composition; it is handed to the sync and decides whether the
                        // spinner shows.
                        val isSyncing = remember { mutableStateOf(false) }

                        Row(verticalAlignment = Alignment.CenterVertically) {
                            if (isSyncing.value) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(20.dp),
                                    color = NeonCyan,
                                    strokeWidth = 2.dp
                                )
                                Spacer(Modifier.width(8.dp))
                            }
                            // The checked state comes from the profile, not from the manager;
                            // switching on also starts a history sync, while switching off only
                            // updates the profile and the manager.
                            Switch(
                                checked = userProfile?.smartPricingEnabled ?: false,
                                onCheckedChange = { 
                                    authViewModel.updateSmartPricing(it)
                                    smartPricingManager.isEnabled = it
                                    if (it) {
                                        scope.launch {
                                            // Builds a SettingsHistorySync from the manager, the
                                            // syncing flag and the profile State, then invokes it;
                                            // the coroutine belongs to the remembered scope, so
                                            // leaving this screen cancels it.
                                            SettingsHistorySync(smartPricingManager, isSyncing, userProfileState)()
                                        }
                                    }
                                },
                                colors = SwitchDefaults.colors(checkedThumbColor = DeepBlack, checkedTrackColor = NeonCyan)
                            )
                        }
                    }
                    Spacer(Modifier.height(32.dp))
                }
            }

            // 6. CONTACT & UPDATES
            item {
                SettingsSectionHeader("CONTACT & UPDATES")
                Spacer(Modifier.height(16.dp))
                // Both contact cards open a fixed web address with an ACTION_VIEW intent started
                // from the composition's context.
                SettingsCard(
                    icon = Icons.Rounded.Update,
                    title = "Check for Updates",
                    subtitle = "Download latest GalroNo AI APK",
                    showArrow = true,
                    onClick = {
                        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("https://www.vendor-site.example/#download"))
                        context.startActivity(intent)
                    }
                )
                Spacer(Modifier.height(16.dp))
                SettingsCard(
                    icon = Icons.Rounded.ContactSupport,
                    title = "Support & Feedback",
                    subtitle = "Contact us for help or suggestions",
                    showArrow = true,
                    onClick = {
                        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("https://www.vendor-site.example/contact.html"))
                        context.startActivity(intent)
                    }
                )
                Spacer(Modifier.height(32.dp))
            }

            // 7. SIGN OUT
            item {
                // The whole rounded box is clickable and calls onLogout; the sign-out itself is
                // left to the caller.
                Box(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(Color.Red.copy(0.05f)).border(1.dp, Color.Red.copy(0.2f), RoundedCornerShape(24.dp))
                    .clickable { onLogout() }
                    .padding(20.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Rounded.Logout, null, tint = Color(0xFFFFB4AB))
                        Spacer(Modifier.width(16.dp))
                        // The label depends on role, but both roles run the same onLogout.
                        Text(if (isAdmin) "Sign Out Terminal" else "Logout from Store", color = Color(0xFFFFB4AB), fontWeight = FontWeight.Bold)
                    }
                }
                Spacer(Modifier.height(32.dp))
            }
        }

        // The header title also reads the edit field, so it shows the business name as typed, and
        // falls back to a default name while the field is empty.
        PremiumHeader(
            modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth().statusBarsPadding(),
            title = if (editBusinessName.isNotEmpty()) editBusinessName else "GalroNo AI",
            onBack = onNavigateBack
        )

        // Visibility flags use the same fallbacks as the switches above: staff off and voice on
        // when there is no profile.
        BottomNavBar(
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 32.dp),
            activeIcon = Icons.Rounded.Settings,
            onNavigate = onNavigateTo,
            userRole = userRole,
            isStaffEnabled = userProfile?.staffManagementEnabled ?: false,
            isVoiceEnabled = userProfile?.voiceBillingEnabled ?: true
        )
    }
}

/**
 * Draws one equal-width chip per rate and reports taps through onRateSelect without storing a
 * selection itself; the highlighted chip is the one whose value equals selectedRate exactly, so a
 * rate not in the list highlights none.
 */
@Composable
fun GstRateSelector(
    selectedRate: Float,
    rates: List<Float>,
    onRateSelect: (Float) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White.copy(0.05f))
            .padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // An empty list draws only the background row.
        rates.forEach { rate ->
            val isSelected = rate == selectedRate
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (isSelected) NeonCyan else Color.White.copy(0.05f))
                    .clickable { onRateSelect(rate) }
                    .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center
            ) {
                // Labels truncate with toInt, e.g. 2.5 shows as "2%", so two rates that differ
                // only after the decimal point would share a label.
                Text(
                    text = "${rate.toInt()}%",
                    color = if (isSelected) DeepBlack else Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
