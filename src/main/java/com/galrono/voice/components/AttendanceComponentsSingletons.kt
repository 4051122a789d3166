/*
 * Keeps small composable lambdas as fields of one object, so a caller such as StaffAttendanceRow
 * invokes addIcon directly and Compose receives the same instance every time.
 */
package com.galrono.voice.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galrono.voice.ui.theme.DeepBlack

/**
 * Created once and shared, so every caller passes the same lambda instance on each recomposition.
 */
object AttendanceComponentsSingletons {
    /**
     * The RowScope receiver lets this lambda go straight into a Button's content slot; its text is
     * fixed and it takes no parameters.
     */
    val upgradeButtonContent: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
        Text(text = "UPGRADE", color = DeepBlack, fontSize = 12.sp, fontWeight = FontWeight.Black)
    }

    /**
     * A null content description marks this 16dp icon as decorative for accessibility services.
     */
    val addIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.AddCircleOutline, null, modifier = Modifier.size(16.dp), tint = Color.Gray)
    }

}
