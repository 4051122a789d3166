/*
 * Gives every screen test a shared harness: each test starts signed out with an empty Firestore,
 * puts a Google account on the device, launches MainActivity and drives it through the Compose
 * rule, then reads back what the screen shows and what was stored. The order matters: seed data
 * and accounts first, then launch or signIn, then idle before any assertion, because view models
 * and Firestore listeners deliver their results on the main looper. The scenario field ties
 * launch, idle and closeApp together.
 */
package com.galrono.voice

import android.accounts.Account
import android.accounts.AccountManager
import android.os.Looper
import android.util.Base64
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import kotlin.math.abs

/**
 * Base of the job tests: the app runs from MainActivity on Robolectric, with Firebase through the
 * stand-ins in stubs/, emptied before each test. The device's Google accounts are Robolectric's
 * AccountManager; their ID tokens are unsigned JWTs carrying the user's claims.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
abstract class AppTest {
    /**
     * The rule owns no content and attaches to whatever activity the scenario launches, so a test
     * can seed documents and accounts before the app starts.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Read through getInstance on every access, so the tests and helpers use the same instance the
     * app uses.
     */
    val firestore: FirebaseFirestore get() = FirebaseFirestore.getInstance()
    /**
     * Null until launch; idle checks its state to decide whether Compose can be waited on, and
     * closeApp closes it.
     */
    var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Runs before each test, so no user or document from an earlier test reaches this one's first
     * screen.
     */
    @Before fun emptyStandIns() {
        FirebaseAuth.getInstance().signOut()
        firestore.clearPersistence()
        idle()
    }

    /**
     * Closes the screen first, then ends the session, then lets the sign-out's callbacks run
     * before the next test.
     */
    @After fun closeApp() {
        scenario?.close()
        FirebaseAuth.getInstance().signOut()
        idle()
    }

    /** Lets the main looper, the view models' coroutines and Compose settle. */
    fun idle(seconds: Long = 1) {
        // Three rounds, because one step's work can post more: a looper task starts a coroutine
        // whose result recomposes and posts again.
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
            // With no app on screen, Compose's wait only runs out its timeout
            if (scenario?.state?.isAtLeast(Lifecycle.State.CREATED) == true) rule.waitForIdle()
        }
    }

    /**
     * Builds a three-part JWT: a fixed header, the claims base64url-encoded with no padding or
     * line breaks, and a literal last part where a signature would be. For uid u1 the payload
     * carries sub u1, the email and the name Test u1.
     */
    fun idToken(uid: String, email: String, name: String = "Test $uid"): String {
        val claims = """{"sub":"$uid","email":"$email","name":"$name"}"""
        val flags = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        return "e30." + Base64.encodeToString(claims.toByteArray(), flags) + ".unsigned"
    }

    /** Puts one Google account on the device, with the ID token AccountManager hands out for it. */
    fun addGoogleAccount(uid: String, email: String) {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val accountManager = AccountManager.get(context)
        val account = Account(email, "com.google")
        shadowOf(accountManager).addAccount(account)
        // AccountManager matches tokens by type, so the token is stored under exactly this
        // audience string, which is built from the app's web client id.
        val tokenType = "audience:server:client_id:" + context.getString(R.string.default_web_client_id)
        accountManager.setAuthToken(account, tokenType, idToken(uid, email))
    }

    /**
     * The scenario is stored before idling, so idle already waits on Compose for the new screen.
     */
    fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { scenario = it; idle() }

    /** Signs in from the login screen as a user would, with the device's (first) Google account. */
    fun signIn(uid: String, email: String, referral: String? = null) {
        addGoogleAccount(uid, email)
        launch()
        // The referral field is filled before the Google button is tapped, because that tap signs
        // in at once.
        if (referral != null) rule.onNodeWithText("Referral code (optional)").performTextInput(referral)
        rule.onNodeWithText("Continue with Google").performClick()
        idle()
    }

    /** A shop owner whose subscription is active, so no premium popup covers the screens. */
    fun seedPaidAdmin(uid: String, email: String, extra: Map<String, Any?> = emptyMap()) {
        firestore.collection("users").document(uid).set(
            mapOf(
                "uid" to uid, "email" to email, "name" to "Owner", "role" to "admin", "storeId" to uid,
                "businessName" to "Ravi Stores", "subscriptionStatus" to "ACTIVE", "seatPurchased" to 9999,
                "selectedPlan" to "UNLIMITED", "staffManagementEnabled" to true, "status" to "active"
            ) + extra
        )
    }

    /** The bottom bar's buttons, left to right: their centres lie on its centre line, 74dp above the foot of the screen. */
    fun bar(): List<SemanticsNodeInteraction> {
        // At xxhdpi one dp is three pixels, so the line lies 222 px above the root's bottom and a
        // bar button must be under 270 px wide. The 2 px tolerance absorbs rounding.
        val line = rule.onAllNodes(isRoot()).fetchSemanticsNodes()[0].boundsInRoot.bottom - with(rule.density) { 74.dp.toPx() }
        // Uses the unmerged tree so each bar button is its own clickable node. The filter keeps
        // indexes so the matching nodes can be taken back from this same list.
        val nodes = rule.onAllNodes(hasClickAction(), useUnmergedTree = true)
        return nodes.fetchSemanticsNodes().withIndex()
            .filter { abs(it.value.boundsInRoot.center.y - line) < 2 && it.value.boundsInRoot.width < with(rule.density) { 90.dp.toPx() } }
            .sortedBy { it.value.boundsInRoot.left }.map { nodes[it.index] }
    }

    /** Every text on the screen, dialogs and popups included. */
    fun texts(): List<String> {
        fun walk(node: SemanticsNode): List<String> =
            (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
                (node.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it.text) } ?: emptyList()) +
                node.children.flatMap { walk(it) }
        // Each dialog and popup is a separate root, so walking every root also finds their texts.
        // Texts come depth-first, parents before children, which lets callers slice the list by
        // position.
        return rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { walk(it) }
    }

    /** A document's fields ("users/u1/analytics/2026-12-16"), or null; the stand-in answers at once. */
    fun doc(path: String): Map<String, Any?>? {
        // Segments alternate between collection and document, so the path needs an even count:
        // users/a1/analytics/day resolves to users, then a1, then analytics, then day.
        val parts = path.split("/")
        var ref = firestore.collection(parts[0]).document(parts[1])
        for (i in 2 until parts.size step 2) ref = ref.collection(parts[i]).document(parts[i + 1])
        return ref.get().result.data
    }
}
