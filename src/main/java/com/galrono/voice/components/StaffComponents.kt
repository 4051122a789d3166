package com.galrono.voice.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galrono.voice.models.StaffMember
import com.galrono.voice.ui.theme.ElectricBlue
import com.galrono.voice.ui.theme.ErrorRed
import com.galrono.voice.ui.theme.MintGreen
import com.galrono.voice.ui.theme.MutedText
import com.galrono.voice.ui.theme.NeonCyan

@Composable
fun StaffCard(member: StaffMember, modifier: Modifier = Modifier) {
    // "ACTIVE" is green and "INVITED" blue; any other status (e.g. "DISABLED") is red.
    val statusColor = when (member.status) {
        "ACTIVE" -> MintGreen
        "INVITED" -> ElectricBlue
        else -> ErrorRed
    }
    GlassCard(modifier = modifier.fillMaxWidth(), padding = 16.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(CircleShape)
                    .background(NeonCyan.copy(0.1f))
                    .border(1.dp, NeonCyan.copy(0.3f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Text(member.avatarEmoji, fontSize = 24.sp)
            }
            Spacer(Modifier.width(14.dp))
            // The end padding keeps the text clear of the controls the lists lay over the card's
            // top-end corner.
            Column(modifier = Modifier.weight(1f).padding(end = 88.dp)) {
                Text(member.name, color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(member.role, color = MutedText, fontSize = 11.sp)
                // Empty lines are left out, so an invite shows its pending line and a staff row
                // does not.
                if (member.phone.isNotEmpty()) Text(member.phone, color = MutedText, fontSize = 11.sp)
                if (member.mobile.isNotEmpty()) Text("📞 ${member.mobile}", color = MutedText, fontSize = 11.sp)
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                member.status,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(statusColor.copy(0.15f))
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                color = statusColor,
                fontSize = 9.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 1.sp
            )
            if (member.performance.isNotEmpty()) {
                Spacer(Modifier.width(10.dp))
                Text(member.performance, color = MutedText, fontSize = 11.sp)
            }
        }
    }
}
