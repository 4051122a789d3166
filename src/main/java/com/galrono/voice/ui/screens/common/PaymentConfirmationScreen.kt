/*
 * Renders the payment confirmation screen as a stack of layers: a blurred, dimmed billing
 * backdrop, a scrolling column with the header and payment panel, an error snackbar, and a faded
 * bottom navigation bar. The caller supplies the total, item count and loading flag, and gets the
 * panel's payment action back unchanged through onComplete. An incoming error is shown once as a
 * snackbar and then handed back through onClearError.
 */
package com.galrono.voice.ui.screens.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState
import com.galrono.voice.components.BackgroundBillingContext
import com.galrono.voice.components.BottomNavBar
import com.galrono.voice.components.PaymentHeader
import com.galrono.voice.components.PaymentOverlayPanel
import com.galrono.voice.ui.theme.DeepBlack
import com.galrono.voice.viewmodels.VoiceBillingViewModel

/**
 * Customer name and phone come live from the view model, not from parameters. A saved bill returns
 * to "live_billing" through MainActivity's checkoutNav, which also clears checkoutSuccess.
 */
@Composable
fun PaymentConfirmationScreen(
    total: String = "0.00",
    itemCount: Int = 0,
    isLoading: Boolean = false,
    error: String? = null,
    userRole: String = "admin",
    onBack: () -> Unit,
    onComplete: (String, String, String) -> Unit,
    onNavigate: (String) -> Unit,
    onClearError: () -> Unit = {},
    isStaffEnabled: Boolean = false,
    isVoiceEnabled: Boolean = true,
    viewModel: VoiceBillingViewModel = viewModel()
) {
    // remember keeps one host across recompositions, so a snackbar that is already showing is not
    // lost when the screen redraws.
    val snackbarHostState = remember { SnackbarHostState() }
    // collectAsState recomposes the screen each time the view model emits a new name, so the panel
    // always shows the current value.
    val liveCustomerName by viewModel.customerName.collectAsState()


    val liveCustomerPhone by viewModel.customerPhone.collectAsState()

    // Keyed on error, this effect restarts whenever the error changes. showSnackbar suspends until
    // the snackbar is dismissed, so onClearError runs only afterwards. A null error restarts the
    // effect but does nothing.
    LaunchedEffect(error) {
        if (error != null) {
            snackbarHostState.showSnackbar(error)
            onClearError()
        }
    }

    // Box draws its children in order, so each later child sits on top of the earlier ones.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(DeepBlack)
    ) {
        // The 12dp blur and 0.3 alpha make the billing view a faint backdrop behind the panel.
        BackgroundBillingContext(
            modifier = Modifier
                .fillMaxSize()
                .blur(12.dp)
                .alpha(0.3f)
        )


        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // statusBarsPadding pushes the header below the system status bar.
            PaymentHeader(
                onBack = onBack,
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
            )

            Spacer(modifier = Modifier.height(24.dp))

            // onComplete is passed through as-is, so the panel decides what the three strings
            // contain.
            PaymentOverlayPanel(
                totalAmount = total,
                itemCount = itemCount,
                isLoading = isLoading,
                customerName = liveCustomerName,
                customerPhone = liveCustomerPhone,
                onProcessPayment = onComplete
            )



            // The nav bar overlays the bottom of this column, and this spacer lets the panel
            // scroll up clear of it.
            Spacer(modifier = Modifier.height(120.dp))
        }

        // The 80dp top padding drops the snackbar below the header area, and it is drawn over the
        // column.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 80.dp)
        )

        // Drawn last, the bar sits above everything else. The 0.4 alpha only dims it, so it still
        // takes taps.
        BottomNavBar(
            onNavigate = onNavigate,
            userRole = userRole,
            isStaffEnabled = isStaffEnabled,
            isVoiceEnabled = isVoiceEnabled,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 32.dp)
                .alpha(0.4f)
        )
    }
}
