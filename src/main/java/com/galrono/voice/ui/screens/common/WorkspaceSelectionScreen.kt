/*
 * Builds a workspace chooser. A stateful entry reads the profile from the auth view model and
 * works out the trial text, the banner and the visibility flags. It passes these as plain values
 * to a stateless content composable, which can also run in previews with null view models. The
 * content shows up to three cards chosen by role and flags, an optional trial banner and, for
 * non-staff, a status grid; a bottom bar is drawn over the scrolling column. While a free trial
 * has an end date, a countdown effect rewrites the trial text every minute.
 */
package com.galrono.voice.ui.screens.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.People
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galrono.voice.components.BottomNavBar
import com.galrono.voice.components.DashboardHeader
import com.galrono.voice.ui.theme.GalroNoAITheme
import com.galrono.voice.ui.theme.DeepBlack
import com.galrono.voice.ui.theme.ElectricBlue
import com.galrono.voice.ui.theme.GlassWhite
import com.galrono.voice.ui.theme.MintGreen
import com.galrono.voice.ui.theme.MutedText
import com.galrono.voice.ui.theme.NeonCyan
import com.galrono.voice.ui.theme.TextPrimary
import com.galrono.voice.utils.RazorpaySubscriptionViewModel
import com.galrono.voice.viewmodels.AuthViewModel
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * userRole comes from the caller and decides the layout, while the profile's own role field is
 * used only for the trial banner.
 */
@Composable
fun WorkspaceSelectionScreen(
    onNavigateToVoiceBilling: () -> Unit,
    onNavigateToAdmin: () -> Unit,
    onNavigateTo: (String) -> Unit,
    userRole: String? = "admin",
    viewModel: AuthViewModel = viewModel(),
    razorpayViewModel: RazorpaySubscriptionViewModel = viewModel()
) {
    // Every value derived below is recomputed on each profile emission.
    val user by viewModel.currentUserProfile.collectAsState()
    val isFreeTrial = user?.subscriptionStatus == "FREE_TRIAL"
    val trialEndDate = user?.trialEndDate
    val voiceEnabled = user?.voiceBillingEnabled ?: true
    
    // Stays empty until the countdown effect writes it; while it is empty the banner shows its
    // generic line.
    var trialDaysLeft by remember { mutableStateOf("") }
    
    // Restarts when the end date changes; with no free trial or no end date the effect does
    // nothing and the text stays empty.
    LaunchedEffect(trialEndDate) {
        if (isFreeTrial && trialEndDate != null) {
            while (true) {
                val diff = trialEndDate.toDate().time - System.currentTimeMillis()
                // Rounds the remaining time up to whole days: 30 hours left is 1.25 days and gives
                // "2 Days Left", 20 hours gives 1 and "1 Day Left", and an end date already passed
                // gives 0 or less and "Final Hours".
                val days = Math.ceil(diff / (1000.0 * 60 * 60 * 24)).toInt()
                trialDaysLeft = if (days > 1) "$days Days Left" else if (days == 1) "1 Day Left" else "Final Hours"
                kotlinx.coroutines.delay(60000) // Update every minute
            }
        }
    }
    
    // The banner needs a free trial, the profile role "admin" and an agentId that is present and
    // empty; a null agentId makes the == true test fail and hides the banner.
    val showTrialBanner = isFreeTrial && user?.role == "admin" && user?.agentId?.isEmpty() == true
    // Staff features count as on when the flag is set or the profile carries any non-empty
    // agentId; with no profile they are off.
    val isStaffEnabled = user?.let { it.staffManagementEnabled || !it.agentId.isNullOrEmpty() } ?: false
    val staffCount = user?.staffCount ?: 0
    // The default store name is used when there is no profile or its businessName is null.
    val businessName = user?.businessName ?: "GalroNo AI"

    WorkspaceSelectionContent(
        onSelectPos = onNavigateToVoiceBilling, 
        onSelectAdmin = onNavigateToAdmin,
        onNavigate = onNavigateTo,
        userRole = userRole,
        showTrialBanner = showTrialBanner,
        trialDaysLeft = trialDaysLeft,
        isStaffEnabled = isStaffEnabled,
        isVoiceEnabled = voiceEnabled,
        staffCount = staffCount,
        authViewModel = viewModel,
        razorpayViewModel = razorpayViewModel,
        storeName = businessName
    )
}

/**
 * Takes only plain values and optional view models, so previews can call it with defaults; every
 * navigation leaves through the three callbacks.
 */
@Composable
fun WorkspaceSelectionContent(
    onSelectPos: () -> Unit, 
    onSelectAdmin: () -> Unit,
    onNavigate: (String) -> Unit,
    userRole: String? = "admin",
    showTrialBanner: Boolean = false,
    trialDaysLeft: String = "",
    isStaffEnabled: Boolean = false,
    isVoiceEnabled: Boolean = true,
    staffCount: Int = 0,
    authViewModel: AuthViewModel? = null,
    razorpayViewModel: RazorpaySubscriptionViewModel? = null,
    storeName: String = "GalroNo AI"
) {
    // Only the exact role "staff" counts as staff; null or any other role gets the admin layout.
    val isStaff = userRole == "staff"

    Box(modifier = Modifier.fillMaxSize().background(DeepBlack)) {
        // Background Glows
        Box(modifier = Modifier.fillMaxSize().background(brush = Brush.radialGradient(colors = listOf(ElectricBlue.copy(alpha = 0.15f), Color.Transparent), center = Offset(1000f, 200f))))
        // Two radial glows are layered under the content at fixed centres given in pixels, not dp,
        // so where they fall depends on screen density.
        Box(modifier = Modifier.fillMaxSize().background(brush = Brush.radialGradient(colors = listOf(NeonCyan.copy(alpha = 0.1f), Color.Transparent), center = Offset(200f, 1800f))))

        // The column scrolls on its own and ends with a tall spacer, so its last content can
        // scroll above the bottom bar drawn over it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
        ) {
            DashboardHeader(
                modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
                storeName = storeName
            )

            // Shown only when the caller asks for it; the first line switches to the countdown
            // text once that text is non-empty.
            if (showTrialBanner) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Brush.horizontalGradient(colors = listOf(NeonCyan.copy(alpha = 0.15f), ElectricBlue.copy(alpha = 0.15f))))
                        .border(1.dp, NeonCyan.copy(alpha = 0.3f), RoundedCornerShape(16.dp))
                        .padding(horizontal = 14.dp, vertical = 8.dp)
                ) {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Rounded.Timer, null, modifier = Modifier.size(18.dp), tint = NeonCyan)
                        Spacer(Modifier.width(8.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(if (trialDaysLeft.isNotEmpty()) "1-Day Free Trial: $trialDaysLeft" else "1-Day Free Trial Active", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                            
                            val sdf = SimpleDateFormat("dd MMM", Locale.getDefault())
                            // Reads the view model's current profile value directly rather than a
                            // collected state; when authViewModel is null, as in previews, or
                            // there is no nextBillingDate, the text reads "Tomorrow".
                            val renewalDate = authViewModel?.currentUserProfile?.value?.nextBillingDate?.toDate()
                            val renewalText = if (renewalDate != null) sdf.format(renewalDate) else "Tomorrow"
                            
                            Text("Renewal: $renewalText", color = MutedText, fontSize = 10.sp, maxLines = 1)
                        }
                        Icon(Icons.Rounded.CheckCircle, null, modifier = Modifier.size(24.dp), tint = NeonCyan)
                    }
                }
            }

            Spacer(modifier = Modifier.height(24.dp))
            Text("Select Workspace", color = NeonCyan, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp)
            Text(
                "Choose your environment to begin the voice-assisted transaction experience.",
                modifier = Modifier.padding(top = 8.dp),
                color = Color.Gray,
                style = MaterialTheme.typography.bodyMedium
            )

            Spacer(modifier = Modifier.height(40.dp))

            // Cards appear in a fixed order and each is gated on its own, so anywhere from none to
            // three can show.
            Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
                // Non-staff users always get the POS card; staff get it only while voice billing
                // is enabled.
                if (isVoiceEnabled || !isStaff) {
                    WorkspaceCard(
                        title = "Voice POS", 
                        description = "Instant voice-to-cart processing for high-volume service environments.", 
                        icon = Icons.Rounded.Mic, 
                        accentColor = NeonCyan, 
                        buttonLabel = "Enter POS", 
                        onClick = onSelectPos
                    )
                }
                
                // Gated by the flag alone, so staff and admins see it alike.
                if (isStaffEnabled) {
                    WorkspaceCard(
                        title = "Staff Attendance", 
                        description = "AI-powered workforce system with auto-marking via voice activity.", 
                        icon = Icons.Rounded.People, 
                        accentColor = MintGreen, 
                        buttonLabel = "Manage Staff", 
                        onClick = { onNavigate("attendance") }
                    )
                }

                // Admin analytics is hidden from staff only.
                if (!isStaff) {
                    WorkspaceCard(
                        title = "Admin Analytics", 
                        description = "Deep insights, revenue metrics, and inventory projection.", 
                        icon = Icons.Rounded.BarChart, 
                        accentColor = ElectricBlue, 
                        buttonLabel = "Launch Admin", 
                        onClick = onSelectAdmin
                    )
                }
            }

            Spacer(modifier = Modifier.height(40.dp))
            
            // Show System Status only for non-staff users
            if (!isStaff) {
                // Only the staff count is passed in here; the grid's other figures are fixed text.
                SystemStatusGrid(staffCount)
            }

            Spacer(modifier = Modifier.height(120.dp)) // Space for Nav Bar
        }

        // Arguments are passed by position, so they must stay in BottomNavBar's parameter order:
        // modifier, active icon, navigate callback, role, staff flag, voice flag, the same values
        // the settings screen passes by name.
        BottomNavBar(modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 32.dp), Icons.Rounded.Settings, onNavigate, userRole, isStaffEnabled, isVoiceEnabled)
    }
}

/**
 * Renders the trial banner with null view models, so its renewal line falls back to "Tomorrow" and
 * every button does nothing.
 */
@Preview
@Composable
fun PreviewWorkspaceWithTrial() {
    GalroNoAITheme {
        WorkspaceSelectionContent(
            onSelectPos = {}, 
            onSelectAdmin = {},
            onNavigate = {},
            showTrialBanner = true,
            trialDaysLeft = "1 Days Left",
            staffCount = 0
        )
    }
}

/**
 * Draws one workspace tile; the whole tile and its button both call onClick, and the button style
 * is chosen from the title text rather than from a parameter.
 */
@Composable
fun WorkspaceCard(
    title: String, 
    description: String, 
    icon: ImageVector, 
    accentColor: Color, 
    buttonLabel: String, 
    onClick: () -> Unit
) {
    // Any title containing "Staff", in any case, gets the gradient button; e.g. "Staff Attendance"
    // does, while "Voice POS" gets a Material Button in the accent colour.
    val isStaffCard = title.contains("Staff", ignoreCase = true)
    
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(32.dp))
            .background(GlassWhite)
            .border(1.dp, Brush.verticalGradient(colors = listOf(Color.White.copy(alpha = 0.15f), Color.Transparent)), RoundedCornerShape(32.dp))
            .clickable { onClick() } // Make card clickable
            .padding(24.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(80.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(accentColor.copy(alpha = 0.1f))
                    .border(1.dp, accentColor.copy(alpha = 0.3f), RoundedCornerShape(20.dp)),
                contentAlignment = Alignment.Center
            ) {
                // A blurred circle behind the icon gives the glow; the Box stacks it under the
                // icon because it comes first.
                Box(modifier = Modifier.size(60.dp).blur(20.dp).background(accentColor.copy(alpha = 0.2f), CircleShape))
                Icon(icon, null, modifier = Modifier.size(36.dp), tint = accentColor)
            }
            Spacer(modifier = Modifier.width(20.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = TextPrimary)
                Spacer(modifier = Modifier.height(4.dp))
                Text(description, style = MaterialTheme.typography.bodySmall, color = MutedText)
                Spacer(modifier = Modifier.height(16.dp))
                
                if (isStaffCard) {
                    Box(
                        modifier = Modifier
                            .height(44.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(
                                Brush.horizontalGradient(
                                    colors = listOf(Color(0xFF00C2C7), Color(0xFF00E5A8))
                                )
                            )
                            .shadow(8.dp, RoundedCornerShape(12.dp), spotColor = Color(0xFF00C2C7))
                            .clickable { onClick() }
                            .padding(horizontal = 24.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            buttonLabel, 
                            color = Color.White, 
                            fontWeight = FontWeight.Bold
                        )
                    }
                } else {
                    Button(
                        onClick = onClick, 
                        shape = RoundedCornerShape(12.dp), 
                        colors = ButtonDefaults.buttonColors(containerColor = accentColor), 
                        contentPadding = PaddingValues(horizontal = 24.dp, vertical = 8.dp)
                    ) {
                        // Dark text only when the accent is exactly NeonCyan, white for any other
                        // accent.
                        Text(buttonLabel, color = if (accentColor == NeonCyan) DeepBlack else Color.White, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/**
 * Two rows of weighted cards; the empty weighted spacer in the second row keeps the lone card at
 * the same half width as the cards in the first row.
 */
@Composable
fun SystemStatusGrid(staffCount: Int) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Two equally weighted cards share the row; only the staff figure comes from a
            // parameter.
            StatusCard("Cloud Sync", "\u25cf Active", NeonCyan, Modifier.weight(1f)); StatusCard("Active Staff", "$staffCount Staff", Color.White, Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) { StatusCard("Uptime", "99.98%", ElectricBlue, Modifier.weight(1f)); Spacer(modifier = Modifier.weight(1f)) }
    }
}

/**
 * The caller's modifier is applied first, so a weight from a Row reaches the outer box before
 * clipping, background and padding.
 */
@Composable
fun StatusCard(label: String, value: String, accent: Color, modifier: Modifier = Modifier) {
    Box(modifier = modifier.clip(RoundedCornerShape(16.dp)).background(Color.White.copy(alpha = 0.05f)).border(0.5.dp, Brush.verticalGradient(colors = listOf(Color.White.copy(alpha = 0.1f), Color.Transparent)), RoundedCornerShape(16.dp)).padding(12.dp)) {
        Column { Text(label, style = MaterialTheme.typography.labelSmall, color = MutedText); Text(value, color = accent, style = MaterialTheme.typography.labelMedium, fontFamily = FontFamily.Monospace) }
    }
}

/**
 * Previews the admin view. The empty callbacks make every action do nothing.
 */
private val workspaceSelectionPreview: @Composable () -> Unit = { WorkspaceSelectionContent(onSelectPos = {}, onSelectAdmin = {}, onNavigate = {}, userRole = "admin") }
