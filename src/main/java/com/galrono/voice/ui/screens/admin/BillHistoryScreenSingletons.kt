package com.galrono.voice.ui.screens.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Print
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.galrono.voice.ui.theme.DeepBlack
import com.galrono.voice.ui.theme.NeonCyan

// Shared composable lambdas used by the bill history screen.
internal object BillHistoryScreenSingletons {

    // Confirm button label of the dialog.
    internal val okLabel: @Composable RowScope.() -> Unit = {
        Text("OK", color = NeonCyan)
    }

    // Dismiss button label of the dialog.
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("CANCEL")
    }

    // Back navigation icon.
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = null, tint = Color.White)
    }

    // Placeholder of the search field.
    internal val searchPlaceholder: @Composable () -> Unit = {
        Text("Search by Name, Invoice or Phone...", color = Color.Gray)
    }

    // Leading icon of the search field.
    internal val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Search, contentDescription = null, tint = NeonCyan)
    }

    // Clear icon of the search field.
    internal val clearSearchIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Close, contentDescription = null, tint = Color.Gray)
    }

    // Content of the reprint button.
    internal val reprintButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.Print, contentDescription = null, tint = DeepBlack)
        Spacer(Modifier.width(8.dp))
        Text("REPRINT RECEIPT", color = DeepBlack, fontWeight = FontWeight.Black)
    }

    // Close icon of the bill details.
    internal val closeDetailsIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Close, contentDescription = null, tint = Color.Gray)
    }
}
