package com.galrono.voice.smartpricing

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galrono.voice.components.GlassCard
import com.galrono.voice.components.PremiumHeader
import com.galrono.voice.ui.theme.DeepBlack
import com.galrono.voice.ui.theme.NeonCyan
import java.util.Locale

/**
 * The store's learned items and their price variants, from the smart pricing cache. Each item can
 * be deleted, and the clear-all button removes every item after confirmation.
 */
@Composable
fun SmartPricingManagementScreen(
    onNavigateBack: () -> Unit,
    adminId: String
) {
    val context = LocalContext.current
    val manager = remember { SmartPricingManager.getInstance(context) }
    val cachedItems by manager.cachedItems.collectAsState()

    var searchQuery by remember { mutableStateOf("") }
    var showClearDialog by remember { mutableStateOf(false) }

    // Switches the cache to this store and starts its sync; nothing while the profile has no uid.
    LaunchedEffect(adminId) {
        if (adminId.isNotEmpty()) manager.initialize(adminId)
    }

    // Most used first; the search matches any part of the name, ignoring case.
    val items = cachedItems.values
        .filter { it.name.contains(searchQuery.trim(), ignoreCase = true) }
        .sortedByDescending { it.totalUsageCount }

    if (showClearDialog) {
        AlertDialog(
            onDismissRequest = { showClearDialog = false },
            containerColor = Color(0xFF0F0F0F),
            title = SmartPricingManagementScreenSingletons.clearAllTitle,
            text = SmartPricingManagementScreenSingletons.clearAllMessage,
            confirmButton = {
                TextButton(
                    onClick = {
                        manager.clearAll(adminId)
                        showClearDialog = false
                    },
                    content = SmartPricingManagementScreenSingletons.clearAllLabel
                )
            },
            dismissButton = {
                TextButton(onClick = { showClearDialog = false }, content = SmartPricingManagementScreenSingletons.cancelLabel)
            }
        )
    }

    Box(modifier = Modifier.fillMaxSize().background(DeepBlack)) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxWidth().statusBarsPadding(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                PremiumHeader(
                    modifier = Modifier.weight(1f),
                    title = "Smart Pricing",
                    subtitle = "${cachedItems.size} items learned",
                    onBack = onNavigateBack
                )
                IconButton(
                    onClick = { showClearDialog = true },
                    modifier = Modifier.padding(end = 12.dp),
                    content = SmartPricingManagementScreenSingletons.clearAllIcon
                )
            }

            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                placeholder = SmartPricingManagementScreenSingletons.searchPlaceholder,
                leadingIcon = SmartPricingManagementScreenSingletons.searchIcon,
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White, unfocusedTextColor = Color.White,
                    focusedBorderColor = NeonCyan
                ),
                shape = RoundedCornerShape(16.dp),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp)
            )
            Spacer(Modifier.height(16.dp))

            if (items.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        text = if (cachedItems.isEmpty()) "No learned prices yet" else "No matching items",
                        color = Color.Gray
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp),
                    contentPadding = PaddingValues(bottom = 32.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    items(
                        count = items.size,
                        key = ItemsKeyMapping({ it.name.lowercase().trim() }, items),
                        contentType = ItemsContentTypeMapping(NullContentType, items),
                        itemContent = SmartItemListContent(items, manager, adminId)
                    )
                }
            }
        }
    }
}

/**
 * One learned item: its name, unit and usage, its price variants (most used first) and a delete
 * button.
 */
@Composable
fun SmartItemCard(item: SmartItem, onDelete: () -> Unit) {
    GlassCard(modifier = Modifier.fillMaxWidth(), padding = 16.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = item.name.replaceFirstChar { it.uppercase() },
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "${item.unit} • used ${item.totalUsageCount} times",
                    color = Color.Gray,
                    fontSize = 12.sp
                )
            }
            IconButton(onClick = onDelete, content = SmartPricingManagementScreenSingletons.deleteItemIcon)
        }
        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item.variants.sortedByDescending { it.usageCount }.forEach { variant ->
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(NeonCyan.copy(0.1f))
                        .border(1.dp, NeonCyan.copy(0.4f), RoundedCornerShape(12.dp))
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                ) {
                    Text(
                        text = "₹${String.format(Locale.US, "%.2f", variant.price)} ×${variant.usageCount}",
                        color = NeonCyan,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
