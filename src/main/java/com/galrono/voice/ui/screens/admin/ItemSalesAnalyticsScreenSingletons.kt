/*
 * Holds fixed composable lambdas for the item sales analytics screen: the back arrow, the export
 * button's contents and the heading above the detailed sales list. Each is a single top-level
 * instance that is reused across recompositions.
 */
package com.galrono.voice.ui.screens.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galrono.voice.ui.theme.NeonCyan

/**
 * Unlike the null-described icons in these files, this one is described as "Back" because no text
 * is shown beside it.
 */
internal val itemSalesBackIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.ArrowBack, "Back", tint = Color.White)
}

/**
 * Its children go straight into the caller's RowScope, so the surrounding button row places them
 * side by side.
 */
internal val itemSalesExportButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Rounded.Download, null, modifier = Modifier.size(16.dp), tint = NeonCyan)
    Spacer(Modifier.width(4.dp))
    Text("Export", color = NeonCyan, fontSize = 12.sp)
}

internal val itemSalesListHeader: @Composable LazyItemScope.() -> Unit = {
    Text("Detailed Item Sales", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black)
    Spacer(Modifier.height(16.dp))
}
