package com.galrono.voice

import android.Manifest
import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSpeechRecognizer

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest : AppTest() {

    /** Clicks the control right of a text on its row (an icon or a switch without a label). */
    private fun clickBeside(text: String) {
        val t = rule.onAllNodesWithText(text, useUnmergedTree = true)[0].fetchSemanticsNode().boundsInRoot
        val nodes = rule.onAllNodes(hasClickAction(), useUnmergedTree = true)
        val found = nodes.fetchSemanticsNodes().withIndex()
            .filter { (_, n) -> n.boundsInRoot.left >= t.right && n.boundsInRoot.top <= t.center.y && n.boundsInRoot.bottom >= t.center.y }
            .maxBy { it.value.boundsInRoot.right }
        nodes[found.index].performSemanticsAction(SemanticsActions.OnClick)
        idle()
    }

    private fun scrollTo(text: String) = rule.onNode(hasScrollAction()).performScrollToNode(hasText(text))

    @Test fun settingsSaveProfileAndGstChangesTheInvoice() {
        seedPaidAdmin("u1", "owner@shop.in")
        signIn("u1", "owner@shop.in")
        println("LIVE " + texts())
        clickBeside("ADMIN SESSION")
        println("SETTINGS " + texts())
    }
}
