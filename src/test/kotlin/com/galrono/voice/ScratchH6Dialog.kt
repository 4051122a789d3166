package com.galrono.voice

import androidx.activity.compose.setContent
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ScratchH6Dialog {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun c_fieldNoDialog() {
        rule.runOnUiThread { rule.activity.setContent { var v by remember { mutableStateOf("") }; Text("OKAY"); OutlinedTextField(v, { v = it }, placeholder = { Text("0.00") }) } }
        rule.waitForIdle()
        rule.onNodeWithText("OKAY").assertExists()
        println("NODIALOG OK")
    }

    @Test fun d_basicInDialog() {
        rule.runOnUiThread { rule.activity.setContent { var v by remember { mutableStateOf("") }; AlertDialog(onDismissRequest = {}, confirmButton = { Text("OKAY") }, text = { androidx.compose.foundation.text.BasicTextField(v, { v = it }) }) } }
        rule.waitForIdle()
        rule.onNodeWithText("OKAY").assertExists()
        println("BASIC OK")
    }

    @Test fun a_plain() {
        rule.runOnUiThread { rule.activity.setContent { AlertDialog(onDismissRequest = {}, confirmButton = { Text("OKAY") }, text = { Text("Hello") }) } }
        rule.waitForIdle()
        rule.onNodeWithText("OKAY").assertExists()
        println("PLAIN OK")
    }

    @org.junit.Ignore @Test fun b_field() {
        rule.runOnUiThread { rule.activity.setContent { var v by remember { mutableStateOf("") }; AlertDialog(onDismissRequest = {}, confirmButton = { Text("OKAY") }, text = { OutlinedTextField(v, { v = it }, placeholder = { Text("0.00") }) }) } }
        rule.waitForIdle()
        rule.onNodeWithText("OKAY").assertExists()
        println("FIELD OK")
    }
}
