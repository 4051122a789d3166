/*
 * Tests staff management: inviting, listing, toggling and deleting staff, the seat and
 * subscription gates on adding staff, and the refusal rules for invites. The screen tests reach
 * the staff screen through the bottom bar's Settings icon and a scroll to the Staff Management
 * card, then check the toast text and the Firestore documents after each step. The first test
 * switches accounts by logging out, relaunching and picking a device account. Its later steps
 * therefore depend on the invite and staff documents written earlier in that test. The last test
 * calls inviteStaffAction and inviteStaff directly, with Compose state holders holding the
 * dialog's values.
 */
package com.galrono.voice

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.galrono.voice.models.AppUser
import com.galrono.voice.repository.FirebaseRepository
import com.galrono.voice.ui.screens.admin.inviteStaffAction
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** 320dp wide: wider, a text field in a dialog never lets Robolectric idle (robolectric#8460). */
@Config(qualifiers = "w320dp-h891dp-xxhdpi")
class StaffManagementTest : AppTest() {

    /**
     * Clicks with an injected touch, so the text must appear exactly once on screen.
     */
    private fun tap(text: String) { rule.onNodeWithText(text).performClick(); idle() }

    /** Scrolls the screen's list to a card and clicks it (where the scroll stops, the bottom bar may cover it). */
    private fun scrollAndTap(text: String) {
        // Scrolls the first container that supports scroll-to-node. The OnClick action then calls
        // the card's handler directly, which works even where the bar overlaps the card.
        rule.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(text))
        rule.onNode(hasText(text) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        idle()
    }

    /** The bottom bar's right-most icon: Settings. */
    private fun tapSettingsIcon() {
        // Every node with the Button role is a candidate, with or without text.
        val buttons = rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).fetchSemanticsNodes()
        // Ordered by bottom edge first and right edge second, so the lowest row wins and, within
        // that row, the right-most button.
        val settings = buttons.maxWith(compareBy({ it.boundsInRoot.bottom }, { it.boundsInRoot.right }))
        // Matching on the semantics id targets exactly the node chosen above, even if other
        // buttons look the same.
        rule.onNode(SemanticsMatcher("settings icon") { it.id == settings.id }).performClick()
        idle()
    }

    /**
     * Settings must be open before the Staff Management card can be scrolled to.
     */
    private fun openStaffScreen() { tapSettingsIcon(); scrollAndTap("Staff Management") }

    /** The staff list's delete button (one card with controls on screen). */
    private fun listDeleteButton() = rule.onNode(hasClickAction() and !isToggleable() and hasAnyAncestor(hasScrollToIndexAction()))

    private fun invites() = firestore.collection("staff_invites").get().result.documents

    private fun fillInvite(nickname: String, email: String, salary: String = "") {
        tap("Add Staff")
        rule.onNodeWithText("Staff Nick Name (e.g. Rahul)").performTextInput(nickname)
        rule.onNodeWithText("Email ID").performTextInput(email)
        // The salary field is left empty when no salary is given.
        if (salary.isNotEmpty()) rule.onNodeWithText("Monthly Salary (₹)").performTextInput(salary)
        tap("Send Invite")
    }

    /** Logs out from Settings, then signs in on a fresh launch with the device's account [email]. */
    private fun logoutAndSignInAs(email: String) {
        tapSettingsIcon()
        // Staff and admins see different labels on the logout entry, so either text is accepted.
        val logout = hasText("Sign Out Terminal") or hasText("Logout from Store")
        rule.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(logout)
        rule.onNode(logout).performClick()
        idle()
        // Closing and relaunching brings up a fresh login screen, where the device account is
        // chosen by its email before continuing.
        scenario!!.close()
        launch()
        tap(email)
        tap("Continue with Google")
    }

    @Test fun adminInvitesStaffWhoSignsInAndIsDisabledThenDeleted() {
        seedPaidAdmin("a1", "owner@shop.in")
        // A second admin exists so the test can check that admin emails are refused as staff.
        firestore.collection("users").document("a2").set(mapOf("uid" to "a2", "email" to "boss@other.in", "role" to "admin"))
        signIn("a1", "owner@shop.in")
        openStaffScreen()

        fillInvite("Temp", "temp@shop.in")
        assertEquals("Invite sent successfully!", ShadowToast.getTextOfLatestToast())
        assertTrue(texts().contains("Temp"))
        listDeleteButton().performClick()
        idle()
        // Deleting the only pending invite removes its document and leaves the empty-list message.
        assertTrue(invites().isEmpty() && texts().contains("No pending invites."))

        fillInvite("Rahul", "rahul@shop.in", "15000")
        val invite = invites().single()
        // The salary text "15000" is stored as the number 15000.0, and invitedBy is the admin's
        // store.
        assertEquals(listOf("rahul@shop.in", "Rahul", "a1", 15000.0), listOf(invite["email"], invite["nickname"], invite["invitedBy"], invite["monthlySalary"]))
        // Each invite gets a code made of "STF-" and six upper-case hex digits.
        assertTrue(invite.getString("staffCode")!!.matches(Regex("STF-[0-9A-F]{6}")))
        assertTrue(texts().containsAll(listOf("Rahul", "PENDING • ₹15000/mo")))

        fillInvite("Rahul", "rahul@shop.in")
        // A second invite to the same email is refused with a toast, and no document is added.
        assertEquals("Invite already sent to this email", ShadowToast.getTextOfLatestToast())
        // After that refusal the email field is still on screen, so only the email is replaced,
        // this time with another store's admin.
        rule.onNodeWithText("rahul@shop.in").performTextReplacement("boss@other.in")
        tap("Send Invite")
        assertEquals("Admins cannot be invited as staff", ShadowToast.getTextOfLatestToast())
        // Neither refusal adds an invite.
        assertEquals(1, invites().size)
        assertTrue(texts().none { it == "Send Invite" })

        addGoogleAccount("s1", "rahul@shop.in")
        logoutAndSignInAs("rahul@shop.in")
        val staff = doc("users/s1")!!
        assertEquals(listOf("staff", "a1", "Rahul"), listOf(staff["role"], staff["storeId"], staff["nickname"]))
        // Signing in as the invited email creates the staff user under uid s1 and uses up the
        // invite.
        assertTrue(invites().isEmpty())

        logoutAndSignInAs("owner@shop.in")
        openStaffScreen()
        assertTrue(texts().containsAll(listOf("Rahul", "ACTIVE", "Online", "No pending invites.")))
        // The only toggleable node is the staff member's status switch; turning it off stores
        // status "disabled".
        rule.onNode(isToggleable()).performClick()
        idle()
        assertEquals("disabled", doc("users/s1")!!["status"])
        assertTrue(texts().containsAll(listOf("DISABLED", "Access Revoked")))
        listDeleteButton().performClick()
        idle()
        // Deleting a staff member removes the users document itself.
        assertNull(doc("users/s1"))
        assertTrue(texts().contains("No active staff members found."))
    }

    @Test fun staffListShowsOwnStaffAndStatusWhileSeatAndSubscriptionGateAddStaff() {
        // Two purchased seats, which one staff member and one pending invite are about to fill.
        seedPaidAdmin("a1", "owner@shop.in", mapOf("selectedPlan" to "2_SEAT", "seatPurchased" to 2))
        val users = firestore.collection("users")
        // Mina's email differs from the invite's only in case, and s2 belongs to another store,
        // a9.
        users.document("s1").set(mapOf("uid" to "s1", "role" to "staff", "storeId" to "a1", "email" to "Mina@Shop.in", "nickname" to "Mina", "status" to "disabled"))
        users.document("s2").set(mapOf("uid" to "s2", "role" to "staff", "storeId" to "a9", "nickname" to "Outsider"))
        firestore.collection("staff_invites").add(mapOf("email" to "mina@shop.in", "nickname" to "Old invite", "invitedBy" to "a1", "createdAt" to Timestamp.now()))
        signIn("a1", "owner@shop.in")
        openStaffScreen()
        val shown = texts()
        assertTrue(shown.containsAll(listOf("Mina", "DISABLED", "Access Revoked", "No pending invites.", "Seat limit reached. Upgrade seats to add more staff.")))
        // Staff of store a9 never appear in a1's list.
        assertTrue(shown.none { it == "Outsider" || it == "Old invite" })
        assertEquals("2", shown[shown.indexOf("Staff Added") + 1]) // the hidden invite still takes a seat
        // With all seats used, Add Staff does not open the dialog titled "Invite Staff".
        tap("Add Staff")
        assertTrue(texts().none { it == "Invite Staff" })

        // The switch reactivates Mina and writes status "active".
        rule.onNode(isToggleable()).performClick()
        idle()
        assertEquals("active", doc("users/s1")!!["status"])
        assertTrue(texts().containsAll(listOf("ACTIVE", "Online")))

        // A cancelled plan still paid up passes the premium gate, but adds no staff.
        val paidUntil = Timestamp(Timestamp.now().seconds + 86_400, 0)
        // A third seat frees room, which leaves the subscription status as the only gate.
        users.document("a1").update(mapOf("seatPurchased" to 3, "subscriptionStatus" to "PREMIUM_CANCELLED", "premiumExpiry" to paidUntil))
        // idle gives the screen time to pick up the changed admin document.
        idle()
        assertTrue(texts().contains("Subscription inactive. Renew subscription."))
        tap("Add Staff")
        assertTrue(texts().none { it == "Invite Staff" })
        // Once the status is ACTIVE again, the same tap opens the dialog.
        users.document("a1").update("subscriptionStatus", "ACTIVE")
        idle()
        tap("Add Staff")
        assertTrue(texts().contains("Invite Staff"))
    }

    @Test fun agentAddsStaffDirectlyAndRepeatedInvitesAreRefusedPerStore() = runBlocking {
        // Signs in as a1, the store under which the directly added staff member is later found.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(idToken("a1", "agent@shop.in"), null))
        val repository = FirebaseRepository()
        // The dialog's open flag, email and field values are plain mutable states, so the test can
        // read what the action leaves in them.
        val open = mutableStateOf(true)
        val email = mutableStateOf("ravi@shop.in")
        // Phone, nickname and salary, in the order inviteStaffAction takes them after the agent
        // state.
        val fields = listOf(mutableStateOf("9876543210"), mutableStateOf("Ravi"), mutableStateOf("12000"))
        // A current user carrying an agentId makes the action add staff at once instead of sending
        // an invite.
        val agent = mutableStateOf<AppUser?>(AppUser(uid = "a1", agentId = "AG1"))
        suspend fun send() = inviteStaffAction(repository, ApplicationProvider.getApplicationContext<Application>(), email, open, agent, fields[0], fields[1], fields[2])

        send()
        assertEquals("Staff added immediately (Demo Mode)", ShadowToast.getTextOfLatestToast())
        val added = firestore.collection("users").whereEqualTo("storeId", "a1").get().result.documents.single()
        // The directly added user gets an id of "demo_" plus eight characters, role staff and
        // status active.
        assertTrue(added.id.matches(Regex("demo_.{8}")))
        assertEquals(listOf("staff", "active", "Ravi", 12000.0), listOf(added["role"], added["status"], added["nickname"], added["monthlySalary"]))
        // On success no invite is written, the dialog closes and the email is cleared.
        assertTrue(invites().isEmpty() && !open.value && email.value.isEmpty())

        email.value = "ravi@shop.in"
        open.value = true
        // Sending the same email again is refused, because that account is already staff in
        // Firestore.
        send()
        assertEquals("This user is already a staff member", ShadowToast.getTextOfLatestToast())
        assertTrue(open.value && email.value == "ravi@shop.in") // a refused invite keeps the dialog and its values

        assertTrue(repository.inviteStaff("", "new@shop.in", "New", "a1").isSuccess)
        assertEquals("Invite already sent to this email", repository.inviteStaff("", "new@shop.in", "New", "a1").exceptionOrNull()?.message)
        assertTrue(repository.inviteStaff("", "new@shop.in", "New", "a2").isSuccess)
    }
}
