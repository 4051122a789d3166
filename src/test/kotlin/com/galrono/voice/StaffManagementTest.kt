package com.galrono.voice

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Test

class StaffManagementTest : AppTest() {

    private fun dumpButtons(tag: String) {
        println("== $tag " + texts())
        rule.onAllNodes(hasClickAction(), useUnmergedTree = true).fetchSemanticsNodes().forEach {
            println("   btn ${it.boundsInRoot} ${it.config}")
        }
    }

    @Test fun debug() {
        seedPaidAdmin("a1", "owner@shop.in")
        signIn("a1", "owner@shop.in")
        dumpButtons("live")
    }
}
