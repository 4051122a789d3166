/*
 * Holds fixed Compose UI fragments as lambdas stored in vals of one object, so each call site that
 * passes a fragment gets the same instance every time. Screens plug these lambdas into layout
 * slots: lazy list items, button content, headers, and the syncing panel. None of them reads state
 * or takes parameters, so their output is the same on every call.
 */
package com.galrono.voice.ui.screens.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galrono.voice.ui.theme.DeepBlack
import com.galrono.voice.ui.theme.NeonCyan

object ComposableSingletons {

    /**
     * The LazyItemScope receiver lets this be passed directly as a lazy list item body. The 80dp
     * vertical padding keeps the two-line message, split by the newline, well clear of the list
     * edges.
     */
    internal val emptyStateItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 80.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "No items added yet.\nVoice commands are active.",
                color = Color.DarkGray,
                fontSize = 20.sp,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }

    /**
     * Emits no UI, so any slot given this lambda renders nothing.
     */
    internal val placeholderContent: @Composable () -> Unit = {  }

    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, so this can be passed
     * straight in as a button's content.
     */
    internal val cancelTextButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "CANCEL", color = Color.Gray)
    }

    internal val zeroAmountText: @Composable () -> Unit = {
        Text(text = "0.00", color = Color.DarkGray)
    }

    internal val addButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "ADD", color = DeepBlack, fontWeight = FontWeight.Black)
    }

    /**
     * Also emits no UI, but it is a separate instance from placeholderContent, so the two are not
     * the same object.
     */
    internal val blankContent: @Composable () -> Unit = {  }

    /**
     * Stacks an 80dp circle holding a spinner and mic icon above two centered text lines, all
     * centered horizontally within the full width.
     */
    internal val syncingContent: @Composable () -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Box children share one center and draw in order, so the Icon sits on top of the
            // spinner. Clipping before background makes the translucent fill circular. The 50dp
            // ring leaves (80-50)/2 = 15dp of fill on each side, and the 24dp icon leaves
            // (50-24)/2 = 13dp inside the ring.
            Box(
                modifier = Modifier
                    .size(size = 80.dp)
                    .clip(shape = CircleShape)
                    .background(color = NeonCyan.copy(alpha = 0.1f)),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(size = 50.dp),
                    color = NeonCyan,
                    strokeWidth = 3.dp
                )
                // A null contentDescription marks the icon as decorative, so accessibility
                // services skip it.
                Icon(
                    imageVector = Icons.Rounded.Mic,
                    contentDescription = null,
                    modifier = Modifier.size(size = 24.dp),
                    tint = NeonCyan
                )
            }
            Spacer(modifier = Modifier.height(height = 24.dp))
            Text(
                text = "Setting up Smart Pricing for you",
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(height = 8.dp))
            Text(
                text = "Syncing memories from your bill history...",
                color = Color.Gray,
                fontSize = 12.sp,
                textAlign = TextAlign.Center
            )
        }
    }

    /**
     * The header lambdas set no color, size, or style, so Text uses the LocalTextStyle and
     * LocalContentColor of wherever they are placed.
     */
    internal val itemNameHeader: @Composable () -> Unit = {
        Text(text = "Item Name")
    }

    internal val qtyHeader: @Composable () -> Unit = {
        Text(text = "Qty")
    }

    internal val unitHeader: @Composable () -> Unit = {
        Text(text = "Unit")
    }

    internal val unitPriceHeader: @Composable () -> Unit = {
        Text(text = "Unit Price")
    }

    internal val cardTypeHeader: @Composable () -> Unit = {
        Text(text = "Card Type/Name")
    }

    internal val transactionAmountHeader: @Composable () -> Unit = {
        Text(text = "Transaction Amount")
    }

    internal val rateHeader: @Composable () -> Unit = {
        Text(text = "Rate (%)")
    }

    internal val commissionHeader: @Composable () -> Unit = {
        Text(text = "Commission")
    }

    /**
     * Shares the DeepBlack color and Black weight of addButtonLabel.
     */
    internal val applyButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "APPLY CHANGES",
            color = DeepBlack,
            fontWeight = FontWeight.Black
        )
    }

    /**
     * Same text as cancelTextButtonLabel, but with Bold weight, so the two render differently.
     */
    internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "CANCEL",
            color = Color.Gray,
            fontWeight = FontWeight.Bold
        )
    }
}
