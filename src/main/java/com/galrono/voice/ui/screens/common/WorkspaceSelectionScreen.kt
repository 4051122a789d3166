package com.galrono.voice.ui.screens.common

import androidx.compose.runtime.Composable

/**
 * Previews the admin view with setup already done. The empty callbacks make every action do
 * nothing.
 */
private val workspaceSelectionPreview: @Composable () -> Unit = { WorkspaceSelectionContent(onNewBill = {}, onCustomers = {}, onAddTransaction = {}, userRole = "admin", hasCompletedSetup = true) }
