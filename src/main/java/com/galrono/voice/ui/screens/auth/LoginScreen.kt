/*
 * Runs the Google sign-in flow and watches the auth state to decide what to show: a spinner while
 * loading, the agent-ID card while awaiting verification, or the sign-in form when idle or after
 * an error. The form lists the device's Google accounts and takes an optional referral code. On
 * Continue it validates the code before asking AccountManager for a token and passing that token
 * to the view model. Local state tracks the chosen account, each error message and a starting
 * flag, while the auth state alone decides when to navigate.
 */
package com.galrono.voice.ui.screens.auth

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.CardGiftcard
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galrono.voice.R
import com.galrono.voice.components.AgentVerificationCard
import com.galrono.voice.components.CinematicBackground
import com.galrono.voice.components.GlassCard
import com.galrono.voice.ui.theme.DeepBlack
import com.galrono.voice.ui.theme.ErrorRed
import com.galrono.voice.ui.theme.MutedText
import com.galrono.voice.ui.theme.NeonCyan
import com.galrono.voice.viewmodels.AuthViewModel
import kotlinx.coroutines.launch

/**
 * Google accounts on the device carry this account type.
 */
private const val GOOGLE_ACCOUNT_TYPE = "com.google"

/**
 * Sign in with one of the device's Google accounts. The ID token is asked of AccountManager for
 * the web client id (string resource default_web_client_id) and handed to signInWithGoogle; the
 * auth listener in AuthViewModel does the rest. Authenticated calls onNavigateToDashboard with the
 * role; AwaitingAgentVerification shows the agent-ID step.
 */
@Composable
fun LoginScreen(
    onNavigateToDashboard: (String) -> Unit,
    viewModel: AuthViewModel = viewModel()
) {
    // Used both for AccountManager and to find the activity that shows any consent screen.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Changes here drive both the navigation effect and the branches of the when below.
    val authState by viewModel.authState.collectAsState()
    // Error text for the agent-ID step, passed straight to AgentVerificationCard.
    val agentVerificationError by viewModel.agentVerificationError.collectAsState()

    // Kept for as long as the screen is composed, so the account list and the token request share
    // one instance.
    val accountManager = remember { AccountManager.get(context) }
    // Read again whenever the auth state changes, so an account added while the session was being
    // restored is found when the form appears.
    val accounts = remember(authState) { accountManager.getAccountsByType(GOOGLE_ACCOUNT_TYPE).toList() }
    // Holds a name rather than an Account, and null means nothing has been picked yet; if the
    // picked account is missing from a later list, the first account is used.
    var chosenAccountName by remember { mutableStateOf<String?>(null) }
    // The first account is used until another one is picked.
    val account = accounts.firstOrNull { it.name == chosenAccountName } ?: accounts.firstOrNull()

    // Typing clears referralError, so the message for a rejected code goes away as soon as the
    // code is edited.
    var referralCode by remember { mutableStateOf("") }
    var referralError by remember { mutableStateOf<String?>(null) }
    // Set from the token callback when no token comes back or reading the result throws; cleared
    // at the start of each new attempt.
    var googleError by remember { mutableStateOf<String?>(null) }
    // True from the tap until the token is handed on (referral check and token request).
    var isStarting by remember { mutableStateOf(false) }
    // Kept here so the typed agent ID survives recompositions of AgentVerificationCard.
    var agentId by remember { mutableStateOf("") }

    // Keyed on authState, so it runs again only when the state changes, and it navigates only for
    // Authenticated.
    LaunchedEffect(authState) {
        // Copied to a local so the is-check can smart cast it, which a delegated property does not
        // allow.
        val state = authState
        if (state is AuthViewModel.AuthState.Authenticated) {
            onNavigateToDashboard(state.role)
        }
    }

    // A local function, so it can write the screen's state; the Button calls it with the currently
    // resolved account.
    fun continueWithGoogle(selected: Account) {
        referralError = null
        googleError = null
        // Set before launching so the button turns disabled and shows a spinner at once, which
        // blocks a second tap.
        isStarting = true
        // The coroutine belongs to this composition and is cancelled if the screen leaves it.
        scope.launch {
            // The referral code is checked before signing in. A blank code passes and clears any
            // earlier one; an accepted code is kept for the new user's document.
            if (!viewModel.validateAndSetReferral(referralCode)) {
                // The token request is skipped and the button enabled again, so the user can fix
                // the code and retry.
                referralError = "Invalid referral code"
                isStarting = false
                return@launch
            }
            // The web client id from resources is appended to the audience:server:client_id:
            // prefix to form the requested token type.
            val tokenType = "audience:server:client_id:" + context.getString(R.string.default_web_client_id)
            // The activity lets AccountManager show a consent screen; with a null handler the
            // callback runs on the main thread, where the state writes below are made.
            accountManager.getAuthToken(selected, tokenType, null, context.findActivity(), { future ->
                isStarting = false
                try {
                    // The callback runs once the request has finished, so reading result does not
                    // wait; it throws if the request was cancelled or failed.
                    val token = future.result.getString(AccountManager.KEY_AUTHTOKEN)
                    if (token != null) {
                        // Only the hand-off happens here; the auth state then moves on, and the
                        // effect above navigates.
                        viewModel.signInWithGoogle(token)
                    } else {
                        googleError = "Google did not return a sign-in token"
                    }
                } catch (e: Exception) {
                    // Any failure from the request is shown under the button, with a fixed message
                    // when the exception carries none.
                    googleError = e.localizedMessage ?: "Google sign-in failed"
                }
            }, null)
        }
    }

    // CinematicBackground comes first, so it draws behind the column.
    Box(modifier = Modifier.fillMaxSize().background(DeepBlack)) {
        CinematicBackground()

        // statusBarsPadding comes before verticalScroll, so the inset stays fixed while the
        // content scrolls.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(24.dp))
            // Clip, fill and border in this order give a round tinted badge with a round outline.
            Box(
                modifier = Modifier
                    .size(84.dp)
                    .clip(CircleShape)
                    .background(NeonCyan.copy(0.15f))
                    .border(1.dp, NeonCyan.copy(0.5f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Rounded.Mic, null, Modifier.size(42.dp), tint = NeonCyan)
            }
            Spacer(Modifier.height(20.dp))
            Text("GalroNo AI", color = Color.White, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Black)
            Text("VOICE BILLING & SHOP BACK OFFICE", color = NeonCyan, fontSize = 10.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
            Spacer(Modifier.height(40.dp))

            // The form shows only in Idle and Error, so nothing on screen can start a second
            // sign-in while one is loading.
            when (val state = authState) {
                // Loading covers both a sign-in in progress and the session being restored;
                // Authenticated only waits here for the navigation.
                is AuthViewModel.AuthState.Loading, is AuthViewModel.AuthState.Authenticated -> {
                    CircularProgressIndicator(color = NeonCyan)
                    Spacer(Modifier.height(16.dp))
                    Text("Signing in...", color = MutedText)
                }

                is AuthViewModel.AuthState.AwaitingAgentVerification -> {
                    // Verify sends the typed ID to verifyAgentId; any error it sets comes back
                    // through agentVerificationError.
                    AgentVerificationCard(
                        agentId = agentId,
                        onAgentIdChange = { agentId = it },
                        error = agentVerificationError,
                        onVerify = { viewModel.verifyAgentId(agentId) },
                        // resetToIdle signs out and goes back to the sign-in form.
                        onLogout = { viewModel.resetToIdle() }
                    )
                }

                is AuthViewModel.AuthState.Idle, is AuthViewModel.AuthState.Error -> {
                    GlassCard(modifier = Modifier.fillMaxWidth()) {
                        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                            Text("SIGN IN", color = NeonCyan, fontSize = 11.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)

                            // The error is shown inside the form rather than in its place, so the
                            // user can retry straight away.
                            if (state is AuthViewModel.AuthState.Error) {
                                Text(state.message, color = ErrorRed, fontSize = 13.sp)
                            }

                            // Optional: a blank value passes the check in continueWithGoogle.
                            OutlinedTextField(
                                value = referralCode,
                                onValueChange = { referralCode = it; referralError = null },
                                label = { Text("Referral code (optional)") },
                                leadingIcon = { Icon(Icons.Rounded.CardGiftcard, null, tint = NeonCyan) },
                                singleLine = true,
                                isError = referralError != null,
                                modifier = Modifier.fillMaxWidth(),
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedTextColor = Color.White,
                                    unfocusedTextColor = Color.White,
                                    focusedBorderColor = NeonCyan
                                )
                            )
                            // Shown until the field is edited or a new attempt starts.
                            referralError?.let { Text(it, color = ErrorRed, fontSize = 12.sp) }

                            // With no account, account is null and the button below stays
                            // disabled.
                            if (accounts.isEmpty()) {
                                Text(
                                    "No Google account on this device. Add a Google account in the device settings to sign in.",
                                    color = ErrorRed,
                                    fontSize = 13.sp,
                                    textAlign = TextAlign.Center,
                                    modifier = Modifier.fillMaxWidth()
                                )
                            } else {
                                // With several accounts, the one to sign in with can be picked.
                                if (accounts.size > 1) {
                                    // Tapping a row stores its name; the row whose account equals
                                    // the resolved account is highlighted, which is the first row
                                    // by default.
                                    accounts.forEach { acc ->
                                        AccountRow(acc.name, selected = acc == account) { chosenAccountName = acc.name }
                                    }
                                } else {
                                    // With exactly one account there is nothing to pick, so its
                                    // name is only shown.
                                    Text("Signing in as ${account?.name}", color = MutedText, fontSize = 12.sp)
                                }
                            }

                            // Disabled without an account or while a start is in progress.
                            Button(
                                onClick = { account?.let { continueWithGoogle(it) } },
                                enabled = account != null && !isStarting,
                                modifier = Modifier.fillMaxWidth().height(56.dp),
                                shape = RoundedCornerShape(16.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = NeonCyan)
                            ) {
                                // A dark spinner on the cyan button while the referral check and
                                // token request run.
                                if (isStarting) {
                                    CircularProgressIndicator(Modifier.size(20.dp), color = DeepBlack, strokeWidth = 2.dp)
                                } else {
                                    Text("Continue with Google", color = DeepBlack, fontWeight = FontWeight.Black)
                                }
                            }
                            // Token errors appear under the button, apart from referral errors
                            // above it.
                            googleError?.let { Text(it, color = ErrorRed, fontSize = 12.sp) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A selected row gets a cyan tint, border and icon; the others get a faint white fill, a
 * transparent border and a muted icon.
 */
@Composable
private fun AccountRow(name: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) NeonCyan.copy(0.1f) else Color.White.copy(0.05f))
            .border(1.dp, if (selected) NeonCyan else Color.Transparent, RoundedCornerShape(14.dp))
            .clickable { onClick() }
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Rounded.AccountCircle, null, Modifier.size(22.dp), tint = if (selected) NeonCyan else MutedText)
        Spacer(Modifier.width(10.dp))
        Text(name, color = Color.White, fontSize = 13.sp)
    }
}

/**
 * AccountManager takes the activity to show Google's consent screen when one is needed.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
