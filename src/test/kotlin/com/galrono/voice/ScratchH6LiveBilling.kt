package com.galrono.voice

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import com.galrono.voice.smartpricing.SmartVariant
import com.galrono.voice.ui.screens.common.LiveVoiceBillingScreen
import com.galrono.voice.ui.theme.GalroNoAITheme
import com.galrono.voice.viewmodels.VoiceBillingViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ScratchH6LiveBilling {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) + node.children.flatMap { texts(it) }

    private fun dump(tag: String) {
        rule.mainClock.advanceTimeBy(1000); rule.waitForIdle()
        println("== $tag"); rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { println(texts(it)) }
    }

    private fun speak(text: String) {
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS)
        val r = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        r.triggerOnReadyForSpeech(Bundle())
        r.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) })
        rule.mainClock.advanceTimeBy(500); rule.waitForIdle()
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS)
        Thread.sleep(200); rule.waitForIdle()
    }

    @Test fun flow() {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        lateinit var vm: VoiceBillingViewModel
        rule.runOnUiThread {
            vm = ViewModelProvider(rule.activity)[VoiceBillingViewModel::class.java]
            rule.activity.setContent { GalroNoAITheme { LiveVoiceBillingScreen(vm, {}, { println("TO INVOICE") }, { println("NAV $it") }, "staff", false, true) } }
        }
        dump("empty")
        rule.runOnUiThread { vm.toggleListening() }
        rule.waitForIdle()
        speak("sugar 2 kg 40")
        speak("rice 1 kg 60")
        speak("sugar 1 kg 40")
        dump("after speech")
        println("ITEMS " + vm.billItems.value)
        rule.runOnUiThread { vm.toggleGst(true) }
        dump("gst")
        val f = VoiceBillingViewModel::class.java.getDeclaredField("_pendingVariants").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val flow = f.get(vm) as MutableStateFlow<Map<String, List<SmartVariant>>>
        rule.runOnUiThread { flow.value = mapOf("2|Piece|soap" to listOf(SmartVariant(45.5, 3), SmartVariant(50.0, 1))) }
        dump("variants")
        rule.onNodeWithText("₹45.50").performClick()
        dump("variant chosen")
        rule.runOnUiThread { flow.value = mapOf("1|Piece|oil" to listOf(SmartVariant(100.0, 3), SmartVariant(120.0, 1))) }
        dump("variants2")
        rule.onNodeWithText("0.00").performTextInput("110")
        rule.onNodeWithText("ADD").performClick()
        dump("custom")
        println("ITEMS " + vm.billItems.value)
        rule.onNodeWithText("Rice").performClick()
        dump("edit dialog")
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement("2")
        rule.onNodeWithText("APPLY CHANGES").performClick()
        dump("edited")
        println("ITEMS " + vm.billItems.value)
        rule.onNodeWithText("Rice").performTouchInput { swipeLeft(startX = right - 5f, endX = left - 600f, durationMillis = 300) }
        rule.mainClock.advanceTimeBy(2000); rule.waitForIdle()
        dump("deleted")
        println("ITEMS " + vm.billItems.value)
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("/tmp/h6_screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        rule.runOnUiThread { vm.toggleListening() }
    }
}
