package com.galrono.voice

import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SignInTest : AppTest() {

    @Test fun startShowsLoginAndNewGoogleUserBecomesAdminOnLiveBilling() {
        launch()
        assertTrue(texts().contains("Continue with Google"))
        scenario!!.close()

        signIn("u1", "owner@shop.in")
        val user = doc("users/u1")!!
        assertEquals("admin", user["role"])
        assertEquals("UNSUBSCRIBED", user["subscriptionStatus"])
        assertTrue(texts().none { it == "Continue with Google" })
        println(texts())
    }
}
