/*
 * Shows the signed-in user's plan, status, seats, renewal and price, and lets them pick a seat
 * count to upgrade to or cancel the subscription. Two flows drive it: the profile from
 * AuthViewModel fills the plan card and the nav flags, while the Razorpay view model's uiState
 * disables the actions while busy and fills the status line below them. Local state holds the
 * cancel dialog's visibility, the chosen seat count and the last action started, since a bare
 * Success does not say which action it answers. The scrolling column is padded so the header and
 * bottom bar, drawn over it, do not hide its ends.
 */
package com.galrono.voice.ui.screens.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galrono.voice.components.BottomNavBar
import com.galrono.voice.components.GlassCard
import com.galrono.voice.components.PremiumHeader
import com.galrono.voice.components.SeatChoice
import com.galrono.voice.ui.theme.DeepBlack
import com.galrono.voice.ui.theme.ErrorRed
import com.galrono.voice.ui.theme.MintGreen
import com.galrono.voice.ui.theme.MutedText
import com.galrono.voice.ui.theme.NeonCyan
import com.galrono.voice.utils.RazorpaySubscriptionViewModel
import com.galrono.voice.utils.SubscriptionPlans
import com.galrono.voice.utils.SubscriptionUiState
import com.galrono.voice.viewmodels.AuthViewModel
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Plan, status and renewal come from the signed-in profile; upgrade and cancel go through the
 * Razorpay view model, whose state is shown under the actions. An upgrade reaches
 * CheckoutReady, and the activity then opens the checkout.
 */
@Composable
fun SubscriptionManagementScreen(
    onNavigateBack: () -> Unit,
    onNavigateTo: (String) -> Unit,
    userRole: String?,
    authViewModel: AuthViewModel,
    razorpayViewModel: RazorpaySubscriptionViewModel
) {
    // Null until the profile loads; every use below falls back to a default when it is null.
    val user by authViewModel.currentUserProfile.collectAsState()
    // Each new state value recomposes the enabled state of the buttons and the status line.
    val uiState by razorpayViewModel.uiState.collectAsState()
    var showCancelDialog by remember { mutableStateOf(false) }
    // The seat choice starts from the seats already bought.
    var selectedSeats by remember { mutableIntStateOf(user?.seatPurchased ?: razorpayViewModel.lastSelectedSeats) }
    // Which action the view model's Success answers, so the message can name it.
    var lastAction by remember { mutableStateOf("") }

    // A null profile counts as inactive, so Status is shown in red.
    val isActive = user?.isSubscriptionActive() == true
    // Falls back to one seat when there is no value.
    val seats = user?.seatPurchased ?: 1
    // Values above 1000 only come from the unlimited sentinel (9999).
    val seatsText = if (seats > 1000) "Unlimited" else seats.toString()
    // A stored plan name wins; a blank or missing one falls back to the tier for the seat count,
    // so a null profile shows the tier for one seat.
    val planName = user?.selectedPlan?.takeIf { it.isNotBlank() } ?: SubscriptionPlans.getPlanForSeats(seats).tier
    // Day, abbreviated month name in the device locale, and four-digit year.
    val dateFormat = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
    // The next billing date, or else the end of the paid period; neither set shows "—".
    val renewal = (user?.nextBillingDate ?: user?.premiumExpiry)?.toDate()?.let { dateFormat.format(it) } ?: "—"
    // Both buttons are disabled in these two states, so a second upgrade or cancel cannot start
    // while one is in flight.
    val isBusy = uiState is SubscriptionUiState.Loading || uiState is SubscriptionUiState.Verifying

    // Composed only while the flag is set; dismissal and both buttons clear it.
    if (showCancelDialog) {
        // Tapping outside or KEEP IT only hides the dialog; only the confirm button records the
        // action and calls cancelSubscription.
        AlertDialog(
            onDismissRequest = { showCancelDialog = false },
            title = SubscriptionManagementScreenSingletons.cancelDialogTitle,
            text = SubscriptionManagementScreenSingletons.cancelDialogText,
            confirmButton = {
                TextButton(
                    onClick = {
                        showCancelDialog = false
                        lastAction = "cancel"
                        razorpayViewModel.cancelSubscription()
                    },
                    content = SubscriptionManagementScreenSingletons.confirmCancelLabel
                )
            },
            dismissButton = {
                TextButton(onClick = { showCancelDialog = false }, content = SubscriptionManagementScreenSingletons.keepItLabel)
            },
            containerColor = Color(0xFF1A1A1A)
        )
    }

    // The Box lets the header and nav bar, declared after the column, draw on top of it.
    Box(modifier = Modifier.fillMaxSize().background(DeepBlack)) {
        // The top and bottom padding keep the first and last items clear of the overlaid header
        // and nav bar when scrolled to either end.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(top = 110.dp, bottom = 180.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text("Subscription", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = Color.White)

            GlassCard(modifier = Modifier.fillMaxWidth()) {
                Text("CURRENT PLAN", color = NeonCyan, fontSize = 10.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
                Spacer(Modifier.height(8.dp))
                Text(planName, color = Color.White, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Black)
                Spacer(Modifier.height(12.dp))
                // Shows the raw status string, coloured by isSubscriptionActive rather than by the
                // text itself.
                PlanDetailRow("Status", user?.subscriptionStatus ?: "—", if (isActive) MintGreen else ErrorRed)
                PlanDetailRow("Seats", seatsText, Color.White)
                PlanDetailRow("Renewal", renewal, Color.White)
                // The price row appears only for a positive price; a missing price counts as 0.0.
                if ((user?.monthlyPrice ?: 0.0) > 0.0) {
                    // toInt drops the fraction, so 499.9 shows as ₹499/mo.
                    PlanDetailRow("Price", "₹${user?.monthlyPrice?.toInt()}/mo", Color.White)
                }
            }

            Text("CHANGE SEATS", color = MutedText, fontSize = 10.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
            // The new count only changes local state until the upgrade button is pressed.
            SeatChoice(selectedSeats) { selectedSeats = it }

            // The seats are stored on the view model as well, so this choice seeds the picker
            // later when no purchased seat count is available.
            Button(
                onClick = {
                    lastAction = "upgrade"
                    razorpayViewModel.lastSelectedSeats = selectedSeats
                    razorpayViewModel.initiateUpgrade(selectedSeats)
                },
                enabled = !isBusy,
                modifier = Modifier.fillMaxWidth().height(56.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = NeonCyan)
            ) {
                // The price is recomputed from the current choice on each recomposition, so the
                // label follows the picker.
                Text("UPGRADE · ₹${SubscriptionPlans.calculatePrice(selectedSeats)}/mo", color = DeepBlack, fontWeight = FontWeight.Black)
            }

            // Only opens the confirmation dialog; nothing is sent until YES, CANCEL is pressed.
            TextButton(
                onClick = { showCancelDialog = true },
                enabled = !isBusy,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("CANCEL SUBSCRIPTION", color = ErrorRed, fontWeight = FontWeight.Bold)
            }

            // The view model's state: work in progress, its error, or what succeeded.
            when (val state = uiState) {
                is SubscriptionUiState.Loading, is SubscriptionUiState.Verifying -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(18.dp), color = NeonCyan, strokeWidth = 2.dp)
                        // The two leading spaces make the gap after the spinner.
                        Text("  Please wait...", color = MutedText, fontSize = 12.sp)
                    }
                }
                is SubscriptionUiState.Error -> Text(state.message, color = ErrorRed, fontSize = 12.sp)
                is SubscriptionUiState.CheckoutReady -> Text("Opening secure checkout...", color = NeonCyan, fontSize = 12.sp)
                is SubscriptionUiState.Success -> if (lastAction == "cancel") {
                    // Only a cancel gets a message; a Success after an upgrade leaves this line
                    // empty.
                    Text("Subscription cancelled. Premium stays active until the end of the billing cycle.", color = MintGreen, fontSize = 12.sp)
                }
                is SubscriptionUiState.Idle -> {}
            }
        }

        // Declared after the column, so it draws over the scrolled content; statusBarsPadding
        // keeps it below the status bar.
        PremiumHeader(
            modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth().statusBarsPadding(),
            title = "Subscription",
            subtitle = "Plan & Billing",
            onBack = onNavigateBack
        )
        // Staff tools count as on when the flag is set or the profile is an agent's.
        BottomNavBar(
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 32.dp),
            activeIcon = Icons.Rounded.Settings,
            onNavigate = onNavigateTo,
            userRole = userRole,
            isStaffEnabled = user?.let { it.staffManagementEnabled || it.agentId.isNotEmpty() } ?: false,
            isVoiceEnabled = user?.voiceBillingEnabled ?: true
        )
    }
}

/**
 * One label and value line in the plan card: SpaceBetween pushes the muted label to the left edge
 * and the bold, coloured value to the right.
 */
@Composable
private fun PlanDetailRow(label: String, value: String, valueColor: Color) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = MutedText, fontSize = 13.sp)
        Text(value, color = valueColor, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}
