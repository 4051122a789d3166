package com.galrono.voice

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.galrono.voice.viewmodels.VoiceBillingViewModel
import org.junit.Test

class ScratchAnalytics : AppTest() {
    fun checkout(customer: String, phone: String, method: String, vararg items: Pair<String, Double>) {
        scenario!!.onActivity { a -> val vm = ViewModelProvider(a)[VoiceBillingViewModel::class.java]; items.forEach { (k, p) -> vm.addCustomPrice(k, p, false) } }
        idle()
        println("== LIVE " + texts())
        rule.onNodeWithText("SAVE").performClick(); idle()
        println("== INVOICE " + texts())
        rule.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().forEach { println("SCROLLABLE ${it.boundsInRoot}") }
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Proceed to Payment"))
        rule.onNodeWithText("Proceed to Payment").performClick(); idle()
        println("== PAY " + texts())
        rule.onNodeWithText("Customer Name").performTextInput(customer)
        rule.onNodeWithText("Phone").performTextInput(phone)
        rule.onNodeWithText(method).performClick()
        rule.onNodeWithText("CONFIRM PAYMENT").performClick(); idle()
        println("== AFTER " + texts())
    }

    @Test fun explore() {
        val t0 = System.currentTimeMillis()
        seedPaidAdmin("u1", "owner@shop.in")
        signIn("u1", "owner@shop.in")
        println("T signin ${System.currentTimeMillis() - t0}")
        checkout("Asha", "9876500001", "Cash", "2|kg|rice" to 50.0)
        println("T bill1 ${System.currentTimeMillis() - t0}")
        checkout("Ravi Kumar", "9876500002", "UPI", "4|L|milk" to 30.0, "1|kg|rice" to 50.0)
        checkout("Meena", "9876500003", "Card", "1|pc|bread" to 40.0)
        println("T bill3 ${System.currentTimeMillis() - t0}")
        firestore.collection("bills").get().result.documents.forEach { println("BILL " + it.data) }
        println("AN " + firestore.collection("users").document("u1").collection("analytics").get().result.documents.map { it.id to it.data })
        val root = rule.onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes()[0]
        println("ROOT ${root.boundsInRoot}")
        rule.onAllNodes(hasClickAction()).fetchSemanticsNodes().forEach { println("CLICK ${it.boundsInRoot} ${it.config.getOrNull(SemanticsProperties.Role)} ${it.config.getOrNull(SemanticsProperties.Text)}") }
    }
}
