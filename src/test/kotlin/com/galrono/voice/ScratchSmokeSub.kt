package com.galrono.voice

import android.accounts.Account
import android.accounts.AccountManager
import android.util.Base64
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextClearance
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ScratchSmokeSub {
    @get:Rule val rule = createEmptyComposeRule()

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            node.children.flatMap { texts(it) }

    private fun dump(label: String) {
        rule.mainClock.advanceTimeBy(2_000)
        rule.waitForIdle()
        println("== $label")
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { r -> println("  root: " + texts(r).joinToString(" | ")) }
    }

    private fun token(sub: String, email: String): String {
        val p = Base64.encodeToString("""{"sub":"$sub","email":"$email","name":"Test $sub"}""".toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        return "h.$p.s"
    }

    @Test fun noAccount() {
        ActivityScenario.launch(MainActivity::class.java).use {
            dump("no account")
        }
    }

    @Test fun signInAndTrial() {
        val am = AccountManager.get(ApplicationProvider.getApplicationContext())
        val acct = Account("owner@shop.in", "com.google")
        shadowOf(am).addAccount(acct)
        am.setAuthToken(acct, "audience:server:client_id:000000000000-galrono.apps.googleusercontent.com", token("u1", "owner@shop.in"))
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            dump("login")
            rule.onNodeWithText("Referral code (optional)").performTextInput("WRONG1")
            rule.onNodeWithText("Continue with Google").performClick()
            dump("after wrong referral")
            rule.onNodeWithText("WRONG1").performTextClearance()
            rule.onNodeWithText("Continue with Google").performClick()
            dump("after sign in")
            sc.onActivity { println("route=" + "?") }
            rule.onNodeWithText("START FREE TRIAL", substring = true).performClick()
            dump("after trial")
            sc.onActivity { a -> val i = shadowOf(a).nextStartedActivity; println("started: $i ${i?.extras?.keySet()?.joinToString()} ${i?.extras?.let { b -> b.keySet().map { k -> k + "=" + b.get(k) } }}") }
            rule.onNodeWithText("Logout").performClick()
            dump("after logout")
        }
    }
}
