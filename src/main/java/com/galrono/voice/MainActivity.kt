/*
 * Hosts the app's whole Compose UI in one activity: it builds the theme, the activity-scoped view
 * models and a navigation graph whose routes map to the billing, invoice, payment, admin and
 * settings screens. Auth and profile state flow from AuthViewModel into every destination as the
 * user's role and feature flags, and an effect keyed on auth state drives redirects between login
 * and the rest of the graph. The Razorpay view model is shared between composition and the
 * activity's payment callbacks, which re-sync or reset it when checkout finishes. The billing,
 * invoice, payment confirmation and settings screens share one VoiceBillingViewModel, so the bill
 * built on live billing is the one they read.
 */
package com.galrono.voice

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.galrono.voice.repository.FirebaseRepository
import com.galrono.voice.smartpricing.SmartPricingManagementScreen
import com.galrono.voice.ui.screens.admin.AttendanceManagementScreen
import com.galrono.voice.ui.screens.admin.BillHistoryScreen
import com.galrono.voice.ui.screens.admin.DashboardScreen
import com.galrono.voice.ui.screens.admin.ItemSalesAnalyticsScreen
import com.galrono.voice.ui.screens.admin.PayrollReportScreen
import com.galrono.voice.ui.screens.admin.StaffManagementScreen
import com.galrono.voice.ui.screens.admin.SubscriptionManagementScreen
import com.galrono.voice.ui.screens.auth.LoginScreen
import com.galrono.voice.ui.screens.common.ImageCropPreviewScreen
import com.galrono.voice.ui.screens.common.InvoicePreviewScreen
import com.galrono.voice.ui.screens.common.LiveVoiceBillingScreen
import com.galrono.voice.ui.screens.common.PaymentConfirmationScreen
import com.galrono.voice.ui.screens.common.PremiumUpgradePopup
import com.galrono.voice.ui.screens.common.SettingsScreen
import com.galrono.voice.ui.screens.common.WorkspaceSelectionScreen
import com.galrono.voice.ui.theme.GalroNoAITheme
import com.galrono.voice.utils.RazorpaySubscriptionViewModel
import com.galrono.voice.viewmodels.AttendanceViewModel
import com.galrono.voice.viewmodels.AuthViewModel
import com.galrono.voice.viewmodels.ItemSalesAnalyticsViewModel
import com.galrono.voice.viewmodels.VoiceBillingViewModel
import com.razorpay.PaymentData
import com.razorpay.PaymentResultWithDataListener

class MainActivity : ComponentActivity(), PaymentResultWithDataListener {

    /**
     * Assigned during composition but read by the payment callbacks below, which is why it is a
     * lateinit property rather than a local. The callbacks check isInitialized, so a result that
     * arrives before the first composition does not throw.
     */
    lateinit var razorpayViewModel: RazorpaySubscriptionViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        setContent {
            GalroNoAITheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // The controller is remembered across recompositions; every destination and
                    // the navigation helpers use this same instance.
                    val navController = rememberNavController()
                    // viewModel() here is scoped to the activity, so AuthViewModel and
                    // VoiceBillingViewModel survive recomposition and configuration changes and
                    // are the same objects every destination receives.
                    val authViewModel: AuthViewModel = viewModel()
                    val voiceBillingViewModel: VoiceBillingViewModel = viewModel()
                    val firebaseRepository = FirebaseRepository()

                    val authState by authViewModel.authState.collectAsState()
                    val userProfile by authViewModel.currentUserProfile.collectAsState()
                    
                    // Reassigned on each recomposition, but viewModel() returns the same
                    // activity-scoped instance each time, so the property keeps pointing at one
                    // view model.
                    razorpayViewModel = viewModel()
                    val razorpayUiState by razorpayViewModel.uiState.collectAsState()

                    // rememberUpdatedState yields a State whose value is updated to the latest UI
                    // state and profile, so the helper reads the current values when it runs
                    // rather than those captured at launch.
                    val razorpayUiStateRef = androidx.compose.runtime.rememberUpdatedState(razorpayUiState)
                    val userProfileRef = androidx.compose.runtime.rememberUpdatedState(userProfile)

                    // Open checkout on CheckoutReady, and sync the subscription from Idle
                    LaunchedEffect(razorpayUiState, userProfile?.uid) {
                        // This runs on first composition and again each time the uiState value or
                        // the signed-in uid changes. An equal value emitted twice does not restart
                        // it. rzpCheckoutLaunch resets the state to Idle after opening checkout.
                        rzpCheckoutLaunch(this@MainActivity, razorpayUiStateRef, userProfileRef)
                        // Syncing only from Idle with a profile: a sync started on every change
                        // would restart itself through Verifying and Success without end.
                        if (razorpayUiState is com.galrono.voice.utils.SubscriptionUiState.Idle && userProfile != null) {
                            razorpayViewModel.syncSubscription()
                        }
                    }

                    // Premium upgrade popup for admins without an active subscription
                    if (userProfile != null && userProfile?.role == "admin") {
                        // Requires both a non-null profile with role "admin" and an explicit false
                        // from isSubscriptionActive(); staff users and signed-out sessions never
                        // see the popup. onOpenRazorpay is a no-op here.
                        if (userProfile?.isSubscriptionActive() == false) {
                            PremiumUpgradePopup(
                                user = userProfile!!,
                                viewModel = razorpayViewModel,
                                onStartTrial = { days -> razorpayViewModel.startTrialSubscription(days) },
                                onOpenRazorpay = { },
                                onLogoutClick = { authViewModel.logout() }
                            )
                        }
                    }

                    // Redirect on auth state changes: Idle shows login, Authenticated leaves it
                    val authStateRef = androidx.compose.runtime.rememberUpdatedState(authState)
                    // Restarts whenever authState changes; authStateRef lets authMachineNav read
                    // the newest state even if it suspends.
                    LaunchedEffect(authState) {
                        authMachineNav(navController, authStateRef)
                    }

                    // The graph always starts on login, and leaving it depends on either the auth
                    // effect above or LoginScreen's callback.
                    NavHost(navController = navController, startDestination = "login") {
                        composable("login") {
                            // The activity's AuthViewModel is passed in: viewModel() inside a
                            // destination would give a second one, scoped to this entry.
                            LoginScreen(
                                viewModel = authViewModel,
                                onNavigateToDashboard = { userRole -> 
                                    navController.navigate("live_billing") {
                                        // Removing login itself from the back stack means Back
                                        // from live_billing does not return to the login screen.
                                        popUpTo("login") { inclusive = true }
                                        // authMachineNav may have left login for live_billing already
                                        launchSingleTop = true
                                    }
                                }
                            )
                        }

                        composable("live_billing") {
                            LiveVoiceBillingScreen(
                                viewModel = voiceBillingViewModel,
                                onNavigateBack = { },
                                onNavigateToInvoice = { navController.navigate("invoice") },
                                onNavigateTo = { route -> 
                                    if (route == "logout_trigger") {
                                        // logout_trigger is a pseudo-route and is never navigated
                                        // to; any redirect after logout has to come from the
                                        // authState effect.
                                        authViewModel.logout()
                                    } else {
                                        try {
                                            // navigate throws for a route not registered in this
                                            // graph; catching it keeps an unknown route from
                                            // crashing the app and leaves the current screen in
                                            // place.
                                            navController.navigate(route)
                                        } catch (e: Exception) {
                                            android.util.Log.e("NAV_ERROR", "Failed to navigate to $route", e)
                                        }
                                    }
                                },
                                userRole = userProfile?.role,
                                hasStaffManagement = (userProfile?.staffManagementEnabled ?: false) || !userProfile?.agentId.isNullOrEmpty(),
                                isEnabled = userProfile?.voiceBillingEnabled ?: true
                            )
                        }

                        composable("invoice") {
                            // userRole falls back to "admin" when there is no profile, whereas
                            // live_billing passes null. The staff flag is true when
                            // staffManagementEnabled is set or agentId is non-empty, and voice
                            // billing defaults to enabled when the profile or its flag is null.
                            InvoicePreviewScreen(
                                viewModel = voiceBillingViewModel,
                                onBack = { navController.popBackStack() },
                                onNavigate = { route -> navController.navigate(route) },
                                userRole = userProfile?.role ?: "admin",
                                isStaffEnabled = (userProfile?.staffManagementEnabled ?: false) || !userProfile?.agentId.isNullOrEmpty(),
                                isVoiceEnabled = userProfile?.voiceBillingEnabled ?: true
                            )
                        }

                        // invoice_preview forwards to invoice as soon as it is shown and leaves
                        // the back stack (invoiceNav), so Back from invoice skips it.
                        composable("invoice_preview") {
                            LaunchedEffect(Unit) {
                                invoiceNav(navController)
                            }
                        }

                        composable("payment_confirmation") {
                            // These flows come from the shared VoiceBillingViewModel, so the
                            // confirmation shows the items built on live_billing.
                            val items by voiceBillingViewModel.billItems.collectAsState()
                            val isGstEnabled by voiceBillingViewModel.isGstEnabled.collectAsState()
                            val gstRate by voiceBillingViewModel.gstRate.collectAsState()
                            // Thousands separators are stripped before parsing, and text that
                            // cannot be parsed counts as 0.0. For example, "1,250.50" plus "abc"
                            // gives 1250.5. GST, when on, is added as the live bill and saveBill do.
                            val subtotal = items.sumOf { it.totalPrice.replace(",", "").toDoubleOrNull() ?: 0.0 }
                            // With a 1000.0 subtotal, GST on and gstRate 18, the total is 1000 +
                            // 18/100.0 × 1000 = 1180.0; with GST off it stays 1000.0.
                            val total = subtotal + if (isGstEnabled) gstRate / 100.0 * subtotal else 0.0
                            // checkoutSuccess and checkoutError are kept as State objects rather
                            // than delegated values so that checkoutNav and errorToast can read
                            // and react to their current value.
                            val checkoutSuccess = voiceBillingViewModel.checkoutSuccess.collectAsState()
                            val isLoading by voiceBillingViewModel.isCheckoutLoading.collectAsState()
                            val checkoutErrorState = voiceBillingViewModel.checkoutError.collectAsState()
                            
                            LaunchedEffect(checkoutSuccess.value) {
                                // A saved bill clears the flag and returns to live_billing, which
                                // replaces the live_billing below instead of stacking a second one.
                                checkoutNav(voiceBillingViewModel, navController, checkoutSuccess)
                            }
                            
                            // Each error toasts once and is then cleared, so the same message
                            // arriving again toasts again.
                            LaunchedEffect(checkoutErrorState.value) {
                                errorToast(checkoutErrorState, this@MainActivity, voiceBillingViewModel)
                            }
                            
                            // Locale.US forces a period as the decimal separator whatever the
                            // device locale is, so 1180.0 is shown as "1180.00". completeCheckout
                            // is the only path that saves the bill; its outcome returns through
                            // checkoutSuccess or checkoutError.
                            PaymentConfirmationScreen(
                                total = String.format(java.util.Locale.US, "%.2f", total),
                                itemCount = items.size,
                                isLoading = isLoading,
                                error = checkoutErrorState.value,
                                userRole = userProfile?.role ?: "admin",
                                onBack = { navController.popBackStack() },
                                onComplete = { name, phone, method ->
                                    voiceBillingViewModel.completeCheckout(name, phone, method)
                                },
                                onNavigate = { route -> navController.navigate(route) },
                                onClearError = { voiceBillingViewModel.clearCheckoutError() },
                                isStaffEnabled = (userProfile?.staffManagementEnabled ?: false) || !userProfile?.agentId.isNullOrEmpty(),
                                isVoiceEnabled = userProfile?.voiceBillingEnabled ?: true,
                                viewModel = voiceBillingViewModel
                            )
                        }

                        composable("dashboard") {
                            // With no profile, the store name falls back to a fixed default string
                            // and the role to "admin".
                            DashboardScreen(
                                onNavigate = { route -> navController.navigate(route) },
                                userRole = userProfile?.role ?: "admin",
                                isStaffEnabled = (userProfile?.staffManagementEnabled ?: false) || !userProfile?.agentId.isNullOrEmpty(),
                                storeName = userProfile?.businessName ?: "GalroNo AI",
                                isVoiceEnabled = userProfile?.voiceBillingEnabled ?: true
                            )
                        }

                        composable("staff") {
                            StaffManagementScreen(
                                onBack = { navController.popBackStack() },
                                onNavigate = { route -> navController.navigate(route) },
                                userRole = userProfile?.role,
                                isStaffEnabled = (userProfile?.staffManagementEnabled ?: false) || !userProfile?.agentId.isNullOrEmpty(),
                                isVoiceEnabled = userProfile?.voiceBillingEnabled ?: true
                            )
                        }

                        composable("staff_management") {
                            // staff_management is an alias. staffNav replaces it with staff and it
                            // shows no content of its own.
                            LaunchedEffect(Unit) {
                                staffNav(navController)
                            }
                        }

                        composable("bill_history") {
                            // The repository passed in is the one created for this composition.
                            BillHistoryScreen(
                                onNavigateBack = { navController.popBackStack() },
                                onNavigateTo = { route -> navController.navigate(route) },
                                userRole = userProfile?.role,
                                hasStaffManagement = (userProfile?.staffManagementEnabled ?: false) || !userProfile?.agentId.isNullOrEmpty(),
                                isVoiceBillingEnabled = userProfile?.voiceBillingEnabled ?: true,
                                repository = firebaseRepository
                            )
                        }

                        composable("subscription_manage") {
                            // It receives the same AuthViewModel and Razorpay view model as the
                            // activity, so subscription changes made here are what the popup and
                            // the payment callbacks see.
                            SubscriptionManagementScreen(
                                onNavigateBack = { navController.popBackStack() },
                                onNavigateTo = { route -> navController.navigate(route) },
                                userRole = userProfile?.role,
                                authViewModel = authViewModel,
                                razorpayViewModel = razorpayViewModel
                            )
                        }

                        composable("attendance") {
                            AttendanceManagementScreen(
                                onNavigateBack = { navController.popBackStack() },
                                onNavigateTo = { route -> navController.navigate(route) },
                                userRole = userProfile?.role,
                                viewModel = viewModel<AttendanceViewModel>(),
                                isVoiceBillingEnabled = userProfile?.voiceBillingEnabled ?: true
                            )
                        }

                        composable("item_analytics") {
                            // This ItemSalesAnalyticsViewModel is likewise scoped to the
                            // item_analytics entry and does not outlive it.
                            ItemSalesAnalyticsScreen(
                                onNavigateBack = { navController.popBackStack() },
                                viewModel = viewModel<ItemSalesAnalyticsViewModel>()
                            )
                        }

                        composable("payroll_report") {
                            // A separate AttendanceViewModel from the attendance screen's, so
                            // state loaded there is not shared here.
                            PayrollReportScreen(
                                onNavigateBack = { navController.popBackStack() },
                                viewModel = viewModel<AttendanceViewModel>(),
                                authViewModel = authViewModel
                            )
                        }

                        composable("smart_pricing_config") {
                            // adminId comes from the signed-in uid, with an empty fallback when no
                            // profile is loaded.
                            SmartPricingManagementScreen(
                                onNavigateBack = { navController.popBackStack() },
                                adminId = userProfile?.uid ?: ""
                            )
                        }

                        composable(
                            route = "qr_crop/{uri}",
                            arguments = listOf(
                                androidx.navigation.navArgument("uri") { type = androidx.navigation.NavType.StringType }
                            )
                        ) { backStackEntry ->
                            val encodedUri = backStackEntry.arguments?.getString("uri")
                            // The uri argument is URL-decoded before parsing, so callers are
                            // expected to encode it; a raw URI's slashes would not match the
                            // single {uri} path segment. A missing argument gives a null
                            // capturedUri.
                            val capturedUri = encodedUri?.let { android.net.Uri.parse(android.net.Uri.decode(it)) }
                            ImageCropPreviewScreen(
                                capturedUri = capturedUri,
                                onNavigateBack = { navController.popBackStack() },
                                authViewModel = authViewModel
                            )
                        }

                        composable("settings") {
                            // Settings receives the shared billing view model, so settings changed
                            // here are held in the same view model that live billing, invoice and
                            // payment confirmation read.
                            SettingsScreen(
                                viewModel = voiceBillingViewModel,
                                onNavigateBack = { navController.popBackStack() },
                                onLogout = { authViewModel.logout() },
                                onNavigateTo = { route -> navController.navigate(route) },
                                userRole = userProfile?.role,
                                authViewModel = authViewModel
                            )
                        }

                        composable("workspace_selection") {
                            WorkspaceSelectionScreen(
                                onNavigateToVoiceBilling = { 
                                    navController.navigate("live_billing") 
                                },
                                onNavigateToAdmin = {
                                    navController.navigate("dashboard")
                                },
                                onNavigateTo = { route -> navController.navigate(route) },
                                userRole = userProfile?.role,
                                viewModel = authViewModel,
                                razorpayViewModel = razorpayViewModel
                            )
                        }
                    }
                }
            }
        }
    }

    override fun onPaymentSuccess(razorpayPaymentId: String?, data: PaymentData?) {
        // Razorpay's checkout reports results to the activity because it implements
        // PaymentResultWithDataListener. Syncing re-reads the subscription so that the popup and
        // the subscription screens can reflect the new payment.
        android.widget.Toast.makeText(this, "Payment Successful", android.widget.Toast.LENGTH_SHORT).show()
        // Re-sync subscription state after a successful payment
        if (::razorpayViewModel.isInitialized) {
            razorpayViewModel.syncSubscription()
        }
    }

    override fun onPaymentError(code: Int, response: String?, data: PaymentData?) {
        // The gateway's response text is shown as is, and may be null. Resetting the state clears
        // the failed checkout from the Razorpay view model.
        android.widget.Toast.makeText(this, "Payment Failed: $response", android.widget.Toast.LENGTH_LONG).show()
        if (::razorpayViewModel.isInitialized) {
            razorpayViewModel.resetState()
        }
    }
}
