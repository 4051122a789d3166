/*
 * Holds fixed composable lambdas for the admin dashboard list. Some are vertical gaps used as
 * lazy-list item content, and one is the inner layout of the item sales button. Each lambda lives
 * in a top-level val, so every recomposition gets the same instance instead of a new lambda built
 * at the call site.
 */
package com.galrono.voice.ui.screens.admin

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Analytics
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.galrono.voice.ui.theme.NeonCyan

/**
 * The LazyItemScope receiver lets this be passed directly as an item's content in a lazy list, and
 * the numbered spacers one to five each add 16 dp.
 */
internal val dashboardSpacer1: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(16.dp))
}

internal val dashboardSpacer2: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(16.dp))
}

// Content of the button that opens the item sales dashboard
internal val itemSalesButtonContent: @Composable RowScope.() -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Rounded.Analytics, null, tint = NeonCyan)
        Spacer(Modifier.width(12.dp))
        Text("View Item Sales Dashboard", color = Color.White, fontWeight = FontWeight.Bold)
        // The weight applies within the inner Row, taking its leftover width so the chevron is
        // pushed to the far end after the label.
        Spacer(Modifier.weight(1f))
        Icon(Icons.Rounded.ChevronRight, null, tint = Color.Gray)
    }
}

internal val dashboardSpacer3: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(16.dp))
}

internal val dashboardSpacer4: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(16.dp))
}

internal val dashboardSpacer5: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(16.dp))
}

/**
 * This gives a 24 dp gap, larger than the 16 dp of the numbered spacers.
 */
internal val dashboardLargeSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(24.dp))
}
