/*
 * Renders an admin screen that lists staff members and pending staff invites from Firestore and
 * lets an admin open a dialog to invite more staff. Two repository queries are turned into
 * snapshot flows and collected as Compose state, so the lists and seat counts recompose whenever
 * either collection changes. The signed-in profile from AuthViewModel sets the seat allowance and
 * decides whether the subscription counts as active, and together these gate the floating add
 * button. The dialog's text field states are handed by reference to inviteStaffAction, which runs
 * in the screen's coroutine scope.
 */
package com.galrono.voice.ui.screens.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galrono.voice.components.BottomNavBar
import com.galrono.voice.components.PremiumHeader
import com.galrono.voice.models.AppUser
import com.galrono.voice.models.StaffInvite
import com.galrono.voice.repository.FirebaseRepository
import com.galrono.voice.ui.theme.DeepBlack
import com.galrono.voice.ui.theme.NeonCyan
import com.galrono.voice.viewmodels.AuthViewModel
import com.google.firebase.firestore.snapshots
import kotlinx.coroutines.launch

/**
 * Stacks a small gray bold label over a larger white value, centered; the seat dashboard uses
 * three of these.
 */
@Composable
fun UsageItem(label: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, color = Color.Gray, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        Text(value, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black)
    }
}

@Composable
fun StaffManagementScreen(
    onBack: () -> Unit,
    onNavigate: (String) -> Unit,
    userRole: String? = "admin",
    isStaffEnabled: Boolean = true,
    isVoiceEnabled: Boolean = true,
    repository: FirebaseRepository = FirebaseRepository()
) {
    // The dialog fields are kept as MutableState holders rather than delegated properties so the
    // same holders can be passed to inviteStaffAction. Because remember is used instead of
    // rememberSaveable, they survive recomposition but not a configuration change.
    var showInviteDialog = remember { mutableStateOf(false) }
    var email = remember { mutableStateOf("") }
    var salary = remember { mutableStateOf("") }
    var nickname = remember { mutableStateOf("") }
    var mobileNumber = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    var authViewModel = viewModel<AuthViewModel>()
    // userProfile stays a State object so it can be passed to inviteStaffAction, while currentUser
    // unwraps it for reads here; those reads make this composable recompose when the profile
    // changes.
    val userProfile = authViewModel.currentUserProfile.collectAsState()
    val currentUser by userProfile
    val context = LocalContext.current

    // Both values are null until the first snapshot arrives, so until then the screen shows zero
    // staff, zero invites and both empty-list messages.
    val invites by repository.getStaffInvites().snapshots().collectAsState(initial = null)
    val users by repository.getStaffMembers().snapshots().collectAsState(initial = null)
    
    // toObjects maps each document to AppUser; a missing snapshot gives an empty list.
    val staffMembers = users?.toObjects(AppUser::class.java) ?: emptyList<AppUser>()
    val inviteCount = invites?.size() ?: 0
    // Every invite document is counted, including ones hidden from the pending list below because
    // their email matches a staff member; 2 staff and 3 invites, one of them for an existing staff
    // email, give 5 here while only 2 invites are listed.
    val totalActiveStaff = staffMembers.size + inviteCount

    // Plans "UNLIMITED" and "3_SEAT", and a monthlyPrice exactly equal to 249.0, all get 9999,
    // which is above the 1000 cut-off the dashboard uses to print ∞. Otherwise the stored
    // seatPurchased is used, or 1 when there is no profile or the field yields null. The price
    // test is exact Double equality.
    val validatedSeatPurchased: Int = when {
        currentUser?.selectedPlan == "UNLIMITED" -> 9999
        currentUser?.selectedPlan == "3_SEAT" -> 9999
        currentUser?.monthlyPrice == 249.0 -> 9999
        else -> currentUser?.seatPurchased ?: 1
    }

    // Uses >=, so the limit is reached once used seats equal the allowance; with 3 seats, 2 staff
    // and 1 invite, no further invite can be started.
    val seatLimitReached = totalActiveStaff >= validatedSeatPurchased
    // ACTIVE, PREMIUM_ACTIVE, TRIAL and FREE_TRIAL count as active; any other status, including
    // null, falls back to trialActive, which must be exactly true.
    val subscriptionActive = when (currentUser?.subscriptionStatus) {
        "ACTIVE", "PREMIUM_ACTIVE", "TRIAL", "FREE_TRIAL" -> true
        else -> currentUser?.trialActive == true
    }

    // The dialog is composed outside the Scaffold and shows whenever this flag is true. Both
    // dismiss paths, a successful invite and a refused admin email reset the flag.
    if (showInviteDialog.value) {
        AlertDialog(
            onDismissRequest = { showInviteDialog.value = false },
            title = inviteStaffTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
                    OutlinedTextField(
                        value = nickname.value,
                        onValueChange = { nickname.value = it },
                        label = staffNickNameLabel,
                        modifier = Modifier.fillMaxWidth(),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White,
                            unfocusedTextColor = Color.White,
                            focusedBorderColor = NeonCyan
                        )
                    )
                    OutlinedTextField(
                        value = email.value,
                        onValueChange = { email.value = it },
                        label = emailIdLabel,
                        modifier = Modifier.fillMaxWidth(),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White,
                            unfocusedTextColor = Color.White,
                            focusedBorderColor = NeonCyan
                        )
                    )
                    OutlinedTextField(
                        value = salary.value,
                        onValueChange = { salary.value = it },
                        label = monthlySalaryLabel,
                        modifier = Modifier.fillMaxWidth(),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White,
                            unfocusedTextColor = Color.White,
                            focusedBorderColor = NeonCyan
                        )
                    )
                    // Input containing any non-digit is rejected whole, so a pasted "+1 555"
                    // leaves the field unchanged rather than being stripped; clearing the field
                    // still works because all returns true on an empty string.
                    OutlinedTextField(
                        value = mobileNumber.value,
                        onValueChange = { if (it.all { it.isDigit() }) mobileNumber.value = it },
                        label = mobileNumberLabel,
                        modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White,
                            unfocusedTextColor = Color.White,
                            focusedBorderColor = NeonCyan
                        )
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        scope.launch {
                            // The state holders themselves are passed, not their values, so
                            // inviteStaffAction reads whatever is current when it runs and any
                            // writes it makes appear in this dialog. Each tap launches a separate
                            // coroutine in the screen's scope, which is cancelled when the screen
                            // leaves composition.
                            inviteStaffAction(repository, context, emailId = email, showInviteDialog = showInviteDialog, userProfile = userProfile, mobileNumber = mobileNumber, nickname = nickname, salary = salary)
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = NeonCyan)
                ) { sendInviteButtonContent() }
            },
            dismissButton = { TextButton(onClick = { showInviteDialog.value = false }, content = cancelButtonContent) },
            containerColor = Color(0xFF1A1A1A)
        )
    }

    // Children draw in order: background glow, Scaffold, then header and nav bar, so those two sit
    // on top of the scrolling list.
    Box(modifier = Modifier.fillMaxSize().background(DeepBlack), contentAlignment = Alignment.TopStart) {
        // A 500dp cyan radial glow anchored top-right and shifted 100dp right and up, so part of
        // it falls outside the screen.
        Box(
            modifier = Modifier
                .size(500.dp)
                .align(Alignment.TopEnd)
                .offset(x = 100.dp, y = (-100).dp)
                .background(Brush.radialGradient(colors = listOf(NeonCyan.copy(alpha = 0.12f), Color.Transparent)))
        )

        // The list ignores the Scaffold's padding and clears the header and nav bar with its own
        // content padding of 110dp top and 180dp bottom. The button is composed only for role
        // "admin" with an allowance above 1, so a single-seat account gets no add button at all.
        Scaffold(
            containerColor = Color.Transparent,
            floatingActionButton = {
                if (userRole == "admin" && validatedSeatPurchased > 1) {
                    Column(horizontalAlignment = Alignment.End) {
                        // Adding needs both a free seat and an active subscription.
                        val canAdd = !seatLimitReached && subscriptionActive
                        if (!canAdd) {
                            Surface(
                                modifier = Modifier.padding(bottom = 8.dp),
                                shape = RoundedCornerShape(8.dp),
                                color = Color.Black.copy(alpha = 0.7f)
                            ) {
                                // The subscription message takes precedence over the seat message.
                                // This Surface is composed only when canAdd is false, which means
                                // the seat limit is reached or the subscription is inactive, so
                                // one of the first two texts always applies.
                                Text(
                                    text = if (!subscriptionActive) "Subscription inactive. Renew subscription."
                                           else if (seatLimitReached) "Seat limit reached. Upgrade seats to add more staff."
                                           else "",
                                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                                    color = Color.White,
                                    fontSize = 10.sp
                                )
                            }
                        }

                        // When canAdd is false the button stays visible and clickable but does
                        // nothing; only its gray color shows that.
                        FloatingActionButton(
                            onClick = { if (canAdd) showInviteDialog.value = true },
                            modifier = Modifier
                                .padding(bottom = 100.dp)
                                .height(56.dp)
                                .widthIn(min = 160.dp)
                                .shadow(
                                    elevation = 24.dp,
                                    shape = RoundedCornerShape(16.dp),
                                    clip = false,
                                    ambientColor = NeonCyan,
                                    spotColor = NeonCyan
                                ),
                            shape = RoundedCornerShape(16.dp),
                            containerColor = if (canAdd) NeonCyan else Color.Gray,
                            contentColor = DeepBlack
                        ) {
                            addStaffButtonContent()
                        }
                    }
                }
            }
        ) { padding ->
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp),
                contentPadding = PaddingValues(top = 110.dp, bottom = 180.dp)
            ) {
                item {
                    Text("Staff Management", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = Color.White)
                    Text("Configure access permissions and monitor active shift status.", modifier = Modifier.padding(top = 8.dp), color = Color.Gray, style = MaterialTheme.typography.bodyMedium)
                    
                    Spacer(Modifier.height(24.dp))
                    // Seat Usage Dashboard
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .background(Color.White.copy(alpha = 0.05f))
                            .padding(16.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Allowances above 1000, that is the 9999 cases, print as ∞ instead of a
                        // number.
                        UsageItem("Seats Purchased", if (validatedSeatPurchased > 1000) "∞" else validatedSeatPurchased.toString())
                        UsageItem("Staff Added", totalActiveStaff.toString())
                        // Remaining is forced to 0 for an allowance of 1 or less and never goes
                        // negative; 5 seats with 3 staff and 4 invites gives -2, shown as 0. For ∞
                        // allowances this value is computed but not shown.
                        val remaining = if (validatedSeatPurchased <= 1) 0 else (validatedSeatPurchased - totalActiveStaff).coerceAtLeast(0)
                        UsageItem("Remaining", if (validatedSeatPurchased > 1000) "∞" else remaining.toString())
                    }
                    
                    Spacer(Modifier.height(32.dp))
                }

                // Active staff section: its header, then either one row per member or an empty
                // message.
                item(content = activeStaffHeader)
                if (staffMembers.isEmpty()) {
                    item(content = noActiveStaffMessage)
                } else {
                    // StaffListItemContent is called with the whole list and returns a lambda,
                    // which is then invoked with this item scope and the index for each row; a
                    // null role is passed as "".
                    items(staffMembers.size) { index ->
                        StaffListItemContent(staffMembers, userRole.orEmpty(), scope, repository)(this, index)
                    }
                }
                
                item(content = pendingInvitesHeader)
                // Each invite is paired with its document id. toObject can give null, and such
                // entries stay in the list because a null email is never in staffEmails.
                val invitesList = invites?.documents?.map { it.id to it.toObject(StaffInvite::class.java) } ?: emptyList()
                // Emails are lowercased on both sides, so an invite whose email differs from a
                // staff member's only in letter case is still hidden.
                val staffEmails = staffMembers.map { it.email.lowercase() }.toSet()
                val pendingInvites = invitesList.filter { it.second?.email?.lowercase() !in staffEmails }
                
                if (pendingInvites.isEmpty()) {
                    item(content = noPendingInvitesMessage)
                } else {
                    // The id/invite pairs are passed whole, and each row is built with the same
                    // call-then-invoke pattern used for staff rows.
                    items(pendingInvites.size) { index ->
                        StaffInviteItemContent(pendingInvites, userRole.orEmpty(), scope, repository)(this, index)
                    }
                }
            }
        }
        PremiumHeader(modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth().statusBarsPadding(), onBack = onBack)
        // The Settings icon is marked active, and the role and feature flags this screen received
        // are passed through unchanged.
        BottomNavBar(modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 32.dp), activeIcon = Icons.Rounded.Settings, onNavigate = onNavigate, userRole = userRole, isStaffEnabled = isStaffEnabled, isVoiceEnabled = isVoiceEnabled)
    }
}
