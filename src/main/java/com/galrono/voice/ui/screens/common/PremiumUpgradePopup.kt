/*
 * Renders a full-screen dialog that cannot be dismissed, where the user picks a seat count and
 * starts a free trial. The subscription view model's uiState drives the dialog. Loading or
 * Verifying disables the trial button and swaps its label for a spinner. Error shows the message.
 * CheckoutReady shows a status line and calls onOpenRazorpay. The seat choice is kept in local
 * state and is copied back to the view model only when the trial button is pressed.
 */
package com.galrono.voice.ui.screens.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.galrono.voice.components.GlassCard
import com.galrono.voice.components.SeatChoice
import com.galrono.voice.models.AppUser
import com.galrono.voice.ui.theme.DeepBlack
import com.galrono.voice.ui.theme.ErrorRed
import com.galrono.voice.ui.theme.MutedText
import com.galrono.voice.ui.theme.NeonCyan
import com.galrono.voice.utils.RazorpaySubscriptionViewModel
import com.galrono.voice.utils.SubscriptionPlans
import com.galrono.voice.utils.SubscriptionUiState

/**
 * Shown over the whole app (a dialog window) for an admin whose subscription is not active. It
 * cannot be dismissed: it goes away only when the profile becomes active, or on logout.
 * onStartTrial gets the chosen seat count; onOpenRazorpay is told when checkout is ready (the
 * activity opens the checkout itself).
 */
@Composable
fun PremiumUpgradePopup(
    user: AppUser,
    viewModel: RazorpaySubscriptionViewModel,
    onStartTrial: (Int) -> Unit,
    onOpenRazorpay: () -> Unit,
    onLogoutClick: () -> Unit
) {
    // Collected as Compose state, so every new state from the view model recomposes the dialog and
    // re-keys the effect below.
    val uiState by viewModel.uiState.collectAsState()
    // Starts from the count stored on the view model, which the trial button writes back. If the
    // dialog is composed again with the same view model, it shows the last confirmed choice rather
    // than a default.
    var selectedSeats by remember { mutableIntStateOf(viewModel.lastSelectedSeats) }
    // Work in progress keeps the trial button from starting a second subscription.
    val isBusy = uiState is SubscriptionUiState.Loading || uiState is SubscriptionUiState.Verifying

    // Keyed on the state, so onOpenRazorpay runs once each time the state changes to
    // CheckoutReady, not on every recomposition. Moving to another state and back to CheckoutReady
    // calls it again.
    LaunchedEffect(uiState) {
        if (uiState is SubscriptionUiState.CheckoutReady) onOpenRazorpay()
    }

    // The empty onDismissRequest, together with back press and outside taps being turned off,
    // leaves the caller's callbacks and state changes as the only ways out. Turning off the
    // platform default width lets the backdrop below fill the screen.
    Dialog(
        onDismissRequest = { },
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false, usePlatformDefaultWidth = false)
    ) {
        // A near-opaque backdrop over the whole window, so the app behind is hidden rather than
        // just dimmed.
        Box(
            modifier = Modifier.fillMaxSize().background(DeepBlack.copy(alpha = 0.92f)),
            contentAlignment = Alignment.Center
        ) {
            // Scrolls vertically so the trial and logout buttons stay reachable on short screens
            // or with large fonts.
            GlassCard(
                modifier = Modifier.padding(20.dp).fillMaxWidth().verticalScroll(rememberScrollState()),
                padding = 24.dp
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Box(
                        modifier = Modifier
                            .size(64.dp)
                            .clip(CircleShape)
                            .background(NeonCyan.copy(0.15f))
                            .border(1.dp, NeonCyan.copy(0.5f), CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        // The icon is decorative, so it has no content description.
                        Icon(Icons.Rounded.WorkspacePremium, null, Modifier.size(32.dp), tint = NeonCyan)
                    }
                    Text("Unlock GalroNo AI Premium", color = Color.White, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
                    Text(
                        // A profile without a name is greeted without one.
                        if (user.name.isNotBlank()) "Hi ${user.name}, choose your seats to start the free trial." else "Choose your seats to start the free trial.",
                        color = MutedText,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center
                    )
                    Spacer(Modifier.height(4.dp))

                    // Seat choice: one seat, or the unlimited plan (any count above one).
                    SeatChoice(selectedSeats) { selectedSeats = it }

                    // Only Error and CheckoutReady add a line. Idle, Loading and Verifying show
                    // nothing here, and Loading and Verifying are signalled on the button instead.
                    when (val state = uiState) {
                        is SubscriptionUiState.Error -> Text(state.message, color = ErrorRed, fontSize = 12.sp, textAlign = TextAlign.Center)
                        is SubscriptionUiState.CheckoutReady -> Text("Opening secure checkout...", color = NeonCyan, fontSize = 12.sp)
                        else -> {}
                    }

                    // The seat count is stored on the view model before onStartTrial runs, so the
                    // choice survives even if the trial call changes state at once. While isBusy
                    // is true the button is disabled, so a second tap cannot start a second
                    // subscription.
                    Button(
                        onClick = {
                            viewModel.lastSelectedSeats = selectedSeats
                            onStartTrial(selectedSeats)
                        },
                        enabled = !isBusy,
                        modifier = Modifier.fillMaxWidth().height(56.dp),
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = NeonCyan)
                    ) {
                        // The spinner replaces the label for as long as the button is disabled, so
                        // the price is hidden during work.
                        if (isBusy) {
                            CircularProgressIndicator(Modifier.size(20.dp), color = DeepBlack, strokeWidth = 2.dp)
                        } else {
                            // The price is recomputed on every recomposition from the current
                            // selection, so it follows each change made in SeatChoice.
                            Text("START FREE TRIAL · ₹${SubscriptionPlans.calculatePrice(selectedSeats)}/mo", color = DeepBlack, fontWeight = FontWeight.Black)
                        }
                    }

                    // Logout stays enabled even while work is in progress, so the user can always
                    // leave the dialog.
                    TextButton(onClick = onLogoutClick, content = PremiumUpgradePopupSingletons.logoutLabel)
                }
            }
        }
    }
}
