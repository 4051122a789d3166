/*
 * Tests sign-in from the login screen through to the first screen each kind of account reaches,
 * along with the repository role rules behind it. Each UI test first seeds Firestore with an
 * agent, an invite or a paid admin, then signs in a Google identity. It then checks the user
 * document that sign-in writes and the header text that names the session. The seeding must come
 * first because the role is decided on an account's first sign-in, after which an existing
 * document keeps its role. roleRules skips the UI and calls the repository directly after a fresh
 * Firebase Auth sign-in for each identity.
 */
package com.galrono.voice

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.galrono.voice.repository.FirebaseRepository
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SignInTest : AppTest() {

    /**
     * This is the title of the premium upsell shown to an unsubscribed admin; staff and verified
     * agents must not see it.
     */
    private val popup = "Unlock GalroNo AI Premium"

    private fun click(text: String) {
        // onNodeWithText fails unless exactly one node shows the text, and performClick injects a
        // real touch on that node.
        rule.onNodeWithText(text).performClick()
        idle()
    }

    @Test fun startShowsLoginAndSaysWhenThereIsNoGoogleAccount() {
        // Launching without signing in shows the login button together with the no-account notice.
        launch()
        assertTrue("Continue with Google" in texts())
        assertTrue(texts().any { it.startsWith("No Google account on this device") })
    }

    @Test fun firstSignInMakesAnAdminOnLiveBillingWhoseSessionLastsUntilLogout() {
        // A new uid's first sign-in creates an admin whose storeId is its own uid and whose
        // subscription starts as UNSUBSCRIBED.
        signIn("u1", "owner@shop.in")
        val user = doc("users/u1")!!
        assertEquals("admin", user["role"])
        assertEquals("u1", user["storeId"])
        assertEquals("UNSUBSCRIBED", user["subscriptionStatus"])
        assertTrue(texts().containsAll(listOf("ADMIN SESSION", popup)))

        // Job 1: a signed-in session starts on live billing, past the login screen
        scenario!!.close()
        // After the activity is closed and relaunched, the Firebase session must still hold, and
        // the login screen is skipped.
        launch()
        assertTrue("ADMIN SESSION" in texts())
        assertFalse("Continue with Google" in texts())

        click("Logout")
        assertTrue("Continue with Google" in texts())
        assertNull(FirebaseAuth.getInstance().currentUser)
        // Logout clears the back stack: Back from login leaves the app
        var leaves = false
        // onActivity runs the block on the main thread and returns once it has finished, so leaves
        // is set before the assertion. isFinishing means Back found no earlier screen to return
        // to.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed(); leaves = it.isFinishing }
        assertTrue(leaves)
    }

    @Test fun referralCodeIsCheckedAndARightOneIsRecordedAndCountedOnItsAgent() {
        firestore.collection("agents").document("AG1")
            .set(mapOf("agentId" to "AG1", "email" to "kiran@agent.in", "referralCode" to "REF123", "status" to "active"))
        // An unknown referral code stops sign-in before any user document is written.
        signIn("u1", "owner@shop.in", referral = "NOPE99")
        assertTrue("Invalid referral code" in texts())
        assertNull(doc("users/u1"))

        // Spaces and lower case are accepted: " ref123 " matches REF123, is stored in capitals,
        // and links the user to AG1 through referredBy.
        rule.onNode(hasSetTextAction()).performTextReplacement(" ref123 ")
        click("Continue with Google")
        val user = doc("users/u1")!!
        assertEquals("AG1", user["referredBy"])
        assertEquals("REF123", user["referralCode"])
        // The agent's install count must read 1. It is read through Number so that either numeric
        // type compares as a Long.
        assertEquals(1L, (doc("agents/AG1")!!["totalInstalls"] as Number).toLong())
    }

    @Test fun invitedEmailBecomesStaffOfTheInvitingStoreAndLogsOutFromTheTerminal() {
        seedPaidAdmin("a1", "owner@shop.in", mapOf("address" to "MG Road", "gstNumber" to "29ABCDE1234F1Z5"))
        // Staff are invited by phone, email, nickname, store and monthly salary before that email
        // has ever signed in.
        runBlocking { FirebaseRepository().inviteStaff("9123456780", "cashier@shop.in", "Anu", "a1", 12000.0) }
        signIn("s1", "cashier@shop.in")

        val staff = doc("users/s1")!!
        // The staff document takes role, store, nickname and salary from the invite, and copies
        // the store's name, address and GST number from the inviting admin.
        assertEquals(listOf("staff", "a1", "Anu", 12000.0, "Ravi Stores", "MG Road", "29ABCDE1234F1Z5"),
            listOf("role", "storeId", "nickname", "monthlySalary", "businessName", "address", "gstNumber").map { staff[it] })
        // The invite is used up when the staff member signs in.
        assertTrue(firestore.collection("staff_invites").get().result.isEmpty)
        assertTrue("STAFF TERMINAL" in texts())
        assertFalse(popup in texts())

        // Staff have a logout button at the right of the terminal's header
        val label = rule.onNodeWithText("STAFF TERMINAL").fetchSemanticsNode().boundsInRoot
        val buttons = rule.onAllNodes(hasClickAction())
        buttons[buttons.fetchSemanticsNodes().withIndex()
            .filter { it.value.boundsInRoot.top <= label.center.y && it.value.boundsInRoot.bottom >= label.center.y }
            .maxBy { it.value.boundsInRoot.right }.index].performClick()
        idle()
        assertTrue("Continue with Google" in texts())
    }

    @Test fun agentEmailMustPassAgentIdVerificationWhichUnlocksThePlan() {
        firestore.collection("agents").document("AG7").set(
            mapOf("agentId" to "AG7", "name" to "Kiran Agency", "email" to "kiran@agent.in", "referralCode" to "KIRAN7", "status" to "active")
        )
        // An email registered to an active agent pauses sign-in at verification, and no user
        // document is written yet.
        signIn("g1", "kiran@agent.in")
        assertTrue("AGENT VERIFICATION" in texts())
        assertNull(doc("users/g1"))

        rule.onNodeWithText("Agent ID").performTextInput("AG9")
        click("VERIFY AGENT ID")
        assertTrue("Invalid Agent ID. Please check with your Admin." in texts())

        // The ID is matched without regard to case, so "ag7" verifies AG7.
        rule.onNode(hasSetTextAction()).performTextReplacement("ag7")
        click("VERIFY AGENT ID")
        val user = doc("users/g1")!!
        // A verified agent becomes an admin on an ACTIVE plan with 9999 seats, and the agent
        // record is linked back to the new uid.
        assertEquals(listOf("admin", "ACTIVE", "AG7", 9999L), listOf("role", "subscriptionStatus", "agentId", "seatPurchased").map { user[it] })
        assertEquals("g1", doc("agents/AG7")!!["linkedUid"])
        assertTrue("ADMIN SESSION" in texts())
        assertFalse(popup in texts())
    }

    /** checkAndInitializeUser: an existing user keeps its role; an unverified agent's email waits; an invite makes staff; else admin. */
    @Test fun roleRules() = runBlocking {
        val repository = FirebaseRepository()
        suspend fun roleOf(uid: String, email: String): String {
            // Each call signs the given identity into Firebase Auth with a Google credential, then
            // asks the repository which role that account receives.
            FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(idToken(uid, email), null))
            return repository.checkAndInitializeUser()
        }
        firestore.collection("agents").document("AG7").set(mapOf("agentId" to "AG7", "email" to "kiran@agent.in", "status" to "active"))
        firestore.collection("users").document("g2").set(mapOf("role" to "admin", "agentId" to "AG7"))
        firestore.collection("users").document("s1").set(mapOf("role" to "staff", "storeId" to "a1"))
        firestore.collection("staff_invites").add(mapOf("email" to "new@shop.in", "invitedBy" to "a1", "nickname" to "Anu"))

        // The agent email matches even with different capitals, and the account waits for
        // verification without a user document.
        assertEquals("awaiting_verification", roleOf("g1", "Kiran@Agent.in"))
        assertNull(doc("users/g1"))
        // g2 already has a user document, so it stays an admin even though its email belongs to an
        // agent.
        assertEquals("admin", roleOf("g2", "kiran@agent.in"))
        assertEquals("staff", roleOf("s1", "old@shop.in"))
        // A new account whose email has a pending invite becomes staff of the inviting store, a1.
        assertEquals("staff", roleOf("s2", "new@shop.in"))
        assertEquals("a1", doc("users/s2")!!["storeId"])
        // Any other new account becomes an admin, and that role is written to its document.
        assertEquals("admin", roleOf("u1", "owner@shop.in"))
        assertEquals("admin", doc("users/u1")!!["role"])
    }
}
