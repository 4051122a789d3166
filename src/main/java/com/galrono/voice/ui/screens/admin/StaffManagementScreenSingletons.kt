/*
 * Holds fixed composable lambdas (titles, field labels, button contents, list rows and icons) for
 * slot parameters, kept as top-level values so one instance is built once and reused on every
 * recomposition. The receiver type of each lambda decides where it fits: RowScope lambdas go into
 * row-based content slots, LazyItemScope ones into lazy list items, and plain ones into label,
 * title or icon slots. None takes parameters or reads outside state, so their output never changes
 * apart from the theme typography they read.
 */
package com.galrono.voice.ui.screens.admin

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galrono.voice.ui.theme.DeepBlack
import com.galrono.voice.ui.theme.NeonCyan

/**
 * The RowScope receiver lets this lambda be passed straight to a content slot typed RowScope.() ->
 * Unit; it adds only text, with no row layout of its own.
 */
internal val sendInviteButtonContent: @Composable RowScope.() -> Unit = { Text("Send Invite", color = DeepBlack) }

internal val cancelButtonContent: @Composable RowScope.() -> Unit = { Text("Cancel", color = Color.Gray) }

internal val inviteStaffTitle: @Composable () -> Unit = { Text("Invite Staff", color = NeonCyan) }

internal val staffNickNameLabel: @Composable () -> Unit = { Text("Staff Nick Name (e.g. Rahul)", color = Color.Gray) }

internal val mobileNumberLabel: @Composable () -> Unit = { Text("Mobile Number", color = Color.Gray) }

internal val emailIdLabel: @Composable () -> Unit = { Text("Email ID", color = Color.Gray) }

internal val monthlySalaryLabel: @Composable () -> Unit = { Text("Monthly Salary (₹)", color = Color.Gray) }

/**
 * The icon has a null content description, so accessibility services skip it and the "Add Staff"
 * text is the only label announced.
 */
internal val addStaffButtonContent: @Composable () -> Unit = {
    Row(modifier = Modifier.padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Rounded.PersonAdd, null, Modifier.size(24.dp)); Spacer(Modifier.width(12.dp)); Text("Add Staff", fontWeight = FontWeight.Black)
    }
}

internal val activeStaffHeader: @Composable LazyItemScope.() -> Unit = {
    Text("Active Staff", modifier = Modifier.padding(bottom = 16.dp), color = NeonCyan, fontWeight = FontWeight.Bold)
}

/**
 * The 20dp Spacer below the message gives the same gap before the next section that a non-empty
 * list would have.
 */
internal val noActiveStaffMessage: @Composable LazyItemScope.() -> Unit = {
    Text("No active staff members found.", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
    Spacer(Modifier.height(20.dp))
}

/**
 * Red at 50% alpha gives a muted delete icon; the null description leaves naming the action to the
 * enclosing control.
 */
internal val deleteIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Delete, null, Modifier.size(20.dp), tint = Color.Red.copy(alpha = 0.5f)) }

internal val pendingInvitesHeader: @Composable LazyItemScope.() -> Unit = {
    Text("Pending Invites", modifier = Modifier.padding(vertical = 16.dp), color = NeonCyan, fontWeight = FontWeight.Bold)
}

internal val noPendingInvitesMessage: @Composable LazyItemScope.() -> Unit = {
    Text("No pending invites.", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
}

/**
 * Draws the same icon, size and tint as deleteIcon, so rows in both lists show the same delete
 * control.
 */
internal val pendingDeleteIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Delete, null, Modifier.size(20.dp), tint = Color.Red.copy(alpha = 0.5f)) }
