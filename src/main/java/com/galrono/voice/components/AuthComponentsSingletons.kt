/*
 * Holds the logout button's text as one shared lambda, which AgentVerificationCard passes as its
 * logout Button's content parameter.
 */
package com.galrono.voice.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

object AuthComponentsSingletons {
    /**
     * The RowScope receiver lets this fill a button's content slot, and one shared instance serves
     * every caller.
     */
    val logoutButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "LOGOUT", color = Color.White, fontWeight = FontWeight.Bold)
    }

}
