/*
 * Draws one price variant as a tappable card inside a lazy list row, looked up by index in items.
 * Tapping runs SelectVariantAction for that variant with the view model and key. The price is
 * shown in rupees with two decimals. A "MOST USED" badge appears only on the variant with the
 * highest usageCount in variants, which may be a different list from items.
 */
package com.galrono.voice.ui.screens.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galrono.voice.smartpricing.SmartVariant
import com.galrono.voice.ui.theme.MintGreen
import com.galrono.voice.viewmodels.VoiceBillingViewModel
import java.util.Locale

internal class LiveVoiceBillingItemContent(
    private val items: List<SmartVariant>,
    private val viewModel: VoiceBillingViewModel,
    private val key: String,
    private val variants: List<SmartVariant>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within items, or this lookup throws IndexOutOfBoundsException.
        val v = items[index]
        // Keying remember on viewModel, key and v keeps the same click action across
        // recompositions and rebuilds it only when one of these changes.
        val onClick = remember(viewModel, key, v) { SelectVariantAction(viewModel, key, v) }
        Box(
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Color.White.copy(0.05f))
                .border(0.5.dp, Color.White.copy(0.1f), RoundedCornerShape(16.dp))
                .clickable(onClick = onClick).padding(16.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Locale.US keeps a dot as the decimal separator on any device locale, so a price
                // of 49.5 shows as ₹49.50.
                Text(
                    "₹" + String.format(Locale.US, "%.2f", v.price),
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Black
                )
                // On a tie, maxByOrNull returns the first variant with the top usageCount, so only
                // that one gets the badge. An empty variants list gives null, so no badge shows.
                // The maximum is recomputed for every row.
                if (v == variants.maxByOrNull { it.usageCount }) {
                    Box(
                        modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(MintGreen.copy(0.1f)).padding(
                            horizontal = 8.dp,
                            vertical = 4.dp
                        )
                    ) {
                        Text(
                            "MOST USED",
                            color = MintGreen,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Black
                        )
                    }
                }
            }
        }
    }
}
