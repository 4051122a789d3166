/*
 * Exercises the app's subscription and navigation flows under Robolectric with Compose test rules:
 * the premium popup and Razorpay checkout for a new admin, upgrading and cancelling from settings,
 * the bottom bar, the workspace screen, and the rules for plans, prices and subscription state.
 * The UI tests find nodes by their visible text. They then check what the app leaves behind: the
 * intent the activity started, the user's Firestore document read through doc(), and toasts or
 * on-screen texts. The last three tests call AppUser, SubscriptionPlans and the view model
 * directly, with no screen. Every step that changes the UI is followed by idle() before the next
 * assertion.
 */
package com.galrono.voice

import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import com.galrono.voice.components.BottomNavBar
import com.galrono.voice.models.AppUser
import com.galrono.voice.ui.screens.common.WorkspaceSelectionScreen
import com.galrono.voice.ui.theme.GalroNoAITheme
import com.galrono.voice.utils.RazorpaySubscriptionViewModel
import com.galrono.voice.utils.SubscriptionPlans
import com.galrono.voice.utils.SubscriptionUiState
import com.galrono.voice.viewmodels.AuthViewModel
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Date

class SubscriptionTest : AppTest() {

    /**
     * Title of the premium popup; the tests treat its presence in texts() as the sign that the
     * popup is showing.
     */
    private val popup = "Unlock GalroNo AI Premium"

    /**
     * onNodeWithText matches the exact text and fails the test if no node or more than one node
     * matches, so each label clicked must be unique on screen.
     */
    private fun click(text: String) {
        rule.onNodeWithText(text).performClick()
        idle()
    }

    /** The Razorpay checkout the app opened last: its options (JSON), after checking it is Razorpay's activity. */
    private fun checkoutOptions(): JSONObject {
        // This is set inside onActivity, which runs the block on the activity's thread and returns
        // only after it, so the value is ready on the next statement.
        var options: String? = null
        scenario!!.onActivity {
            // This takes the oldest started intent not yet consumed, so each call checks a newer
            // launch; if nothing was started, started is null and the next line throws.
            val started = shadowOf(it).nextStartedActivity
            assertEquals("com.razorpay.CheckoutActivity", started.component!!.className)
            options = started.getStringExtra("OPTIONS")
        }
        return JSONObject(options!!)
    }

    @Test fun newAdminGetsThePopupWhoseTrialOpensRazorpayCheckoutAndStaysUnpaid() {
        signIn("u1", "owner@shop.in")
        // u1 is not seeded first, unlike the paid admin in the other tests, and still lands on the
        // admin session with the popup over it.
        assertTrue(texts().containsAll(listOf("ADMIN SESSION", popup)))

        // Choosing the plan changes the trial button's label to show its price, and the next click
        // relies on that label.
        click("Unlimited Business")
        click("START FREE TRIAL · ₹249/mo")
        val options = checkoutOptions()
        // The id the app saved on the user document must be the one handed to checkout, which ties
        // the Firestore record to the payment.
        assertEquals(doc("users/u1")!!["razorpaySubscriptionId"], options.getString("subscription_id"))
        assertEquals("Unlimited Business Plan (₹249/mo)", options.getString("description"))

        scenario!!.onActivity {
            // Starting checkout has moved the state away from Idle; the error callback below must
            // bring it back.
            assertFalse(it.razorpayViewModel.uiState.value is SubscriptionUiState.Idle)
            it.onPaymentError(2, "Payment cancelled", null)
            assertEquals("Payment Failed: Payment cancelled", ShadowToast.getTextOfLatestToast())
            assertEquals(SubscriptionUiState.Idle, it.razorpayViewModel.uiState.value)
            // Razorpay's word alone pays nothing: the sync finds no payment
            it.onPaymentSuccess("pay_1", null)
            assertEquals("Payment Successful", ShadowToast.getTextOfLatestToast())
        }
        idle()
        // Once idle() has let the sync finish, the status is unchanged and the popup is still up.
        assertEquals("UNSUBSCRIBED", doc("users/u1")!!["subscriptionStatus"])
        assertTrue(popup in texts())
    }

    @Test fun subscriptionScreenFromSettingsUpgradesAndCancelsAfterConfirmation() {
        seedPaidAdmin("a1", "owner@shop.in")
        signIn("a1", "owner@shop.in")
        // The last bar item is settings, as the order listed in bottomBarMovesBetweenTheScreens
        // shows.
        bar().last().performClick()
        idle()
        // The plan card sits below the first screenful, so the scrollable container is scrolled
        // until a node with this text is shown.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Unlimited Seats Active"))
        click("Unlimited Seats Active")
        assertTrue(texts().containsAll(listOf("CURRENT PLAN", "UNLIMITED", "ACTIVE")))

        click("Solo Terminal")
        // For a paid admin, the plan button reads UPGRADE instead of START FREE TRIAL and carries
        // the Solo Terminal price.
        click("UPGRADE · ₹118/mo")
        val options = checkoutOptions()
        assertEquals(doc("users/a1")!!["razorpaySubscriptionId"], options.getString("subscription_id"))
        assertEquals("Solo Terminal Plan (₹118/mo)", options.getString("description"))

        val cancelled = "Subscription cancelled. Premium stays active until the end of the billing cycle."
        rule.onNodeWithText("CANCEL SUBSCRIPTION").performScrollTo().performClick()
        idle()
        // The first press only opens a confirmation dialog; nothing is cancelled until YES, CANCEL
        // is clicked.
        assertTrue("Cancel Subscription?" in texts())
        assertFalse(cancelled in texts())
        click("YES, CANCEL")
        assertTrue(cancelled in texts())

        // A second cancel on the same user fails with the message below, since the first cancel
        // already went through.
        rule.onNodeWithText("CANCEL SUBSCRIPTION").performScrollTo().performClick()
        idle()
        click("YES, CANCEL")
        assertTrue("Failed to cancel: No active subscription found or already cancelled." in texts())
    }

    @Test fun bottomBarMovesBetweenTheScreens() {
        seedPaidAdmin("a1", "owner@shop.in")
        signIn("a1", "owner@shop.in")
        // Left to right: attendance, invoice, the mic (live billing), dashboard, settings
        val screens = listOf(
            0 to "Mark the day's attendance, deductions and advances.", 1 to "Customer Details (Optional)",
            3 to "TOTAL BILLS", 4 to "System Settings", 2 to "ADMIN SESSION"
        )
        // The indices are visited out of order, so the mic at index 2 comes last; every step also
        // checks that the bar still has five items.
        for ((item, text) in screens) {
            assertEquals(5, bar().size)
            bar()[item].performClick()
            idle()
            // The expected text doubles as the failure message, which names the screen that did
            // not appear.
            assertTrue(text, text in texts())
        }
    }

    @Test fun bottomBarHidesByRoleAndSwitches() {
        launch()
        // Each Triple is role, isStaffEnabled, isVoiceEnabled; the fourth bar enables voice but
        // not staff.
        val configs = listOf(Triple("staff", false, false), Triple("admin", false, false), Triple("admin", true, false), Triple("admin", false, true))
        // There is one route list per bar, so every click is credited to the bar whose onNavigate
        // it called.
        val routes = configs.map { mutableListOf<String>() }
        scenario!!.onActivity {
            it.setContent {
                // The four bars, stacked in one Column, replace the activity's content, so their
                // buttons share one semantics tree in bar order.
                Column {
                    configs.forEachIndexed { i, (role, staff, voice) ->
                        BottomNavBar(activeIcon = Icons.Rounded.Settings, onNavigate = { r -> routes[i] += r }, userRole = role, isStaffEnabled = staff, isVoiceEnabled = voice)
                    }
                }
            }
        }
        idle()
        // The unmerged tree lists each clickable button on its own; the indices are fetched once
        // and every node is clicked in tree order.
        val buttons = rule.onAllNodes(hasClickAction(), useUnmergedTree = true)
        buttons.fetchSemanticsNodes().indices.forEach { buttons[it].performClick() }
        idle()
        // Staff with both flags off get attendance, invoice, settings and the mic. For admin,
        // enabling staff adds attendance and enabling voice adds invoice and the mic, with
        // dashboard and settings in every case.
        assertEquals(
            listOf(
                listOf("attendance", "invoice", "settings", "live_billing"), // staff keep history and the mic
                listOf("dashboard", "settings"),
                listOf("attendance", "dashboard", "settings"),
                listOf("invoice", "dashboard", "settings", "live_billing")
            ),
            routes
        )
    }

    @Test fun workspaceSelectionChoicesAndStatusCards() {
        // The trial ends 36 hours ahead, which the status card shows as 2 days left; staffCount 3
        // appears as 3 Staff.
        val trialEnd = Timestamp(Date(System.currentTimeMillis() + 36 * 3_600_000L))
        seedPaidAdmin("a1", "owner@shop.in", mapOf("subscriptionStatus" to "FREE_TRIAL", "trialEndDate" to trialEnd, "staffCount" to 3))
        signIn("a1", "owner@shop.in")
        val chosen = mutableListOf<String>()
        scenario!!.onActivity { activity ->
            val authViewModel = ViewModelProvider(activity)[AuthViewModel::class.java]
            activity.setContent {
                GalroNoAITheme {
                    // collectAsState recomposes the screen when the profile arrives, so userRole
                    // goes from null to the loaded role.
                    val userProfile by authViewModel.currentUserProfile.collectAsState()
                    WorkspaceSelectionScreen(
                        onNavigateToVoiceBilling = { chosen += "live_billing" },
                        onNavigateToAdmin = { chosen += "dashboard" },
                        onNavigateTo = { route -> chosen += route },
                        userRole = userProfile?.role,
                        viewModel = authViewModel,
                        razorpayViewModel = activity.razorpayViewModel
                    )
                }
            }
        }
        idle()
        assertTrue(texts().containsAll(listOf("Ravi Stores", "1-Day Free Trial: 2 Days Left", "Cloud Sync", "Active Staff", "3 Staff", "Uptime")))
        // Each button's callback appends one route; Manage Staff goes through onNavigateTo with
        // attendance.
        listOf("Enter POS", "Manage Staff", "Launch Admin").forEach { rule.onNodeWithText(it).performScrollTo().performClick() }
        assertEquals(listOf("live_billing", "attendance", "dashboard"), chosen)
    }

    @Test fun isSubscriptionActiveBranches() {
        // 86_400_000 ms is one day, so past and future sit one day either side of now.
        val past = Timestamp(Date(System.currentTimeMillis() - 86_400_000L))
        val future = Timestamp(Date(System.currentTimeMillis() + 86_400_000L))
        // isPremium makes the user active even when the status says UNSUBSCRIBED.
        assertTrue(AppUser(subscriptionStatus = "UNSUBSCRIBED", isPremium = true).isSubscriptionActive())
        // Upper, lower and mixed case status names all count, as do premium_active and trial.
        listOf("ACTIVE", "premium_active", "Free_Trial", "trial").forEach { assertTrue(it, AppUser(subscriptionStatus = it).isSubscriptionActive()) }
        assertFalse(AppUser(subscriptionStatus = "UNSUBSCRIBED").isSubscriptionActive())
        // A cancelled premium stays active until premiumExpiry has passed.
        assertTrue(AppUser(subscriptionStatus = "PREMIUM_CANCELLED", premiumExpiry = future).isSubscriptionActive())
        assertFalse(AppUser(subscriptionStatus = "PREMIUM_CANCELLED", premiumExpiry = past).isSubscriptionActive())
        // A TRIAL_EXPIRED status is still active only while trialActive is true and trialEndDate
        // lies ahead; if either condition fails, the user is inactive.
        assertTrue(AppUser(subscriptionStatus = "TRIAL_EXPIRED", trialActive = true, trialEndDate = future).isSubscriptionActive())
        assertFalse(AppUser(subscriptionStatus = "TRIAL_EXPIRED", trialActive = true, trialEndDate = past).isSubscriptionActive())
        assertFalse(AppUser(subscriptionStatus = "TRIAL_EXPIRED", trialActive = false, trialEndDate = future).isSubscriptionActive())
    }

    @Test fun planAndPriceForSeats() {
        // Zero and one seat map to ONE_SEAT; two or more seats, up to 9999, map to UNLIMITED.
        assertEquals(
            listOf(SubscriptionPlans.ONE_SEAT, SubscriptionPlans.ONE_SEAT, SubscriptionPlans.UNLIMITED, SubscriptionPlans.UNLIMITED),
            listOf(0, 1, 2, 9999).map { SubscriptionPlans.getPlanForSeats(it) }
        )
        // The flat price of each plan
        listOf(1, 2, 9999).forEach { assertEquals(SubscriptionPlans.getPlanForSeats(it).pricePerSeat, SubscriptionPlans.calculatePrice(it)) }
    }

    @Test fun razorpayViewModelStates() {
        val viewModel = RazorpaySubscriptionViewModel()
        // This calls idle() before reading, so work the view model launched has finished when the
        // state is checked.
        fun state(): SubscriptionUiState = idle().let { viewModel.uiState.value }
        // Nobody is signed in yet, so the trial fails with UNAUTHENTICATED, yet the target plan
        // for 3 seats is already recorded as UNLIMITED.
        viewModel.startTrialSubscription(3)
        assertEquals(SubscriptionUiState.Error("UNAUTHENTICATED"), state())
        assertEquals(SubscriptionPlans.UNLIMITED, viewModel.targetPlan.value)
        viewModel.syncSubscription()
        assertEquals(SubscriptionUiState.Error("Subscription sync failed"), state())

        // The user document holds only uid and no subscription id, which is why the first cancel
        // below fails.
        firestore.collection("users").document("u1").set(mapOf("uid" to "u1"))
        // The FirebaseAuth stub sets currentUser before it returns, so the calls that follow need
        // no wait.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(idToken("u1", "owner@shop.in"), null))
        viewModel.cancelSubscription()
        assertEquals(SubscriptionUiState.Error("Failed to cancel: No active subscription found or already cancelled."), state())
        // One seat gives the Solo Terminal plan at ₹118, and CheckoutReady carries the
        // subscription id now saved on users/u1.
        viewModel.startTrialSubscription(1)
        assertEquals(SubscriptionUiState.CheckoutReady(doc("users/u1")!!["razorpaySubscriptionId"] as String, "Solo Terminal Plan (₹118/mo)"), state())
        viewModel.resetState()
        assertEquals(SubscriptionUiState.Idle, state())
        // The document now holds a subscription id, so the same cancel that failed above succeeds.
        viewModel.cancelSubscription()
        assertEquals(SubscriptionUiState.Success, state())
    }
}
