/*
 * Keeps reusable composable lambdas for the invoice preview screen: two small labels, the Action
 * Center heading and a closing gap as lazy list items, and the Proceed to Payment button content.
 * Each is a single val in an object, so every use gets the same lambda instance. The receiver type
 * marks where each fits: none for plain slots, LazyItemScope for item content, and RowScope for
 * button content.
 */
package com.galrono.voice.ui.screens.common

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galrono.voice.ui.theme.DeepBlack

// Static content pieces shared by the invoice preview screen.
internal object InvoicePreviewScreenSingletons {
    /**
     * No receiver, so it fits any slot that takes a plain composable lambda; it is 10.sp text.
     */
    internal val nameLabel: @Composable () -> Unit = {
        Text(text = "Name", fontSize = 10.sp)
    }

    /**
     * Same 10.sp style as nameLabel.
     */
    internal val phoneLabel: @Composable () -> Unit = {
        Text(text = "Phone", fontSize = 10.sp)
    }

    /**
     * The title and its 16.dp gap form one lazy list item, so they always scroll together.
     */
    internal val actionCenterTitle: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Action Center",
            color = Color.White,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge
        )
        Spacer(modifier = Modifier.height(16.dp))
    }

    /**
     * A 32.dp gap that is its own item in the lazy list.
     */
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(32.dp))
    }

    /**
     * The inner Row centres the text and arrow vertically, whatever alignment the enclosing row
     * uses.
     */
    internal val proceedToPaymentContent: @Composable RowScope.() -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // DeepBlack, the same colour as the arrow's tint.
            Text(
                text = "Proceed to Payment",
                color = DeepBlack,
                fontSize = 18.sp,
                fontWeight = FontWeight.Black
            )
            // The 12.dp gap between the text and the arrow.
            Spacer(modifier = Modifier.width(12.dp))
            // The description is null because the text beside the icon already names the action.
            Icon(
                imageVector = Icons.Rounded.ArrowForward,
                contentDescription = null,
                tint = DeepBlack
            )
        }
    }
}
