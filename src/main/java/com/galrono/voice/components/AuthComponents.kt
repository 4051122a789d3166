/*
 * Draws the agent-ID step of sign-in as a stateless card. The caller owns the typed ID and the
 * error text, receives each keystroke through onAgentIdChange, and decides what Verify and Logout
 * do. A non-null error both reddens the field and shows the message under it.
 */
package com.galrono.voice.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galrono.voice.ui.theme.DeepBlack
import com.galrono.voice.ui.theme.ErrorRed
import com.galrono.voice.ui.theme.MutedText
import com.galrono.voice.ui.theme.NeonCyan

/**
 * The agent-ID step shown while the signed-in email belongs to an agent that is not linked yet.
 * A null error shows no message line. Logout leaves the step and signs out.
 */
@Composable
fun AgentVerificationCard(
    agentId: String,
    onAgentIdChange: (String) -> Unit,
    error: String?,
    onVerify: () -> Unit,
    onLogout: () -> Unit,
    modifier: Modifier = Modifier
) {
    GlassCard(modifier = modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text("AGENT VERIFICATION", color = NeonCyan, fontSize = 11.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
            Text("This email is registered as an agent. Enter your Agent ID to continue.", color = MutedText, fontSize = 13.sp)
            // The field is fully controlled: it shows agentId as passed, so a typed character
            // appears only after the caller feeds the new value back in.
            OutlinedTextField(
                value = agentId,
                onValueChange = onAgentIdChange,
                label = { Text("Agent ID") },
                leadingIcon = { Icon(Icons.Rounded.Badge, null, tint = NeonCyan) },
                singleLine = true,
                isError = error != null,
                modifier = Modifier.fillMaxWidth(),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedBorderColor = NeonCyan
                )
            )
            // The same non-null error turns the field's outline red and prints the message here;
            // an empty string still counts as an error and draws an empty red line.
            if (error != null) {
                Text(error, color = ErrorRed, fontSize = 12.sp)
            }
            // Verify does no checking of its own, not even for an empty ID; onVerify is called on
            // every tap, and the caller validates.
            Button(
                onClick = onVerify,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = NeonCyan)
            ) {
                Text("VERIFY AGENT ID", color = DeepBlack, fontWeight = FontWeight.Black)
            }
            // Logout reuses the shared LOGOUT content lambda on a 20% red fill and is a lower 48dp
            // button than Verify.
            Button(
                onClick = onLogout,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ErrorRed.copy(alpha = 0.2f)),
                content = AuthComponentsSingletons.logoutButtonContent
            )
        }
    }
}
