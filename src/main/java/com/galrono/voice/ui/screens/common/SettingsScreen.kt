package com.galrono.voice.ui.screens.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.galrono.voice.ui.theme.DeepBlack
import com.galrono.voice.ui.theme.NeonCyan

/**
 * Each label is a top-level val, so one lambda instance is shared by every use instead of a new
 * one per call.
 */
private val shopProfileSettingsTitle: @Composable () -> Unit = { Text("Shop Profile Settings", color = NeonCyan, fontSize = 20.sp, fontWeight = FontWeight.Black) }

private val ownerNameLabel: @Composable () -> Unit = { Text("Owner Name", fontSize = 12.sp) }

private val shopBusinessNameLabel: @Composable () -> Unit = { Text("Shop/Business Name", fontSize = 12.sp) }

private val businessPhoneLabel: @Composable () -> Unit = { Text("Business Phone", fontSize = 12.sp) }

private val gstinLabel: @Composable () -> Unit = { Text("GSTIN (Optional)", fontSize = 12.sp) }

private val shopAddressLabel: @Composable () -> Unit = { Text("Shop Address", fontSize = 12.sp) }

/**
 * The RowScope receiver matches the content slot of a Material3 Button, which lays its children
 * out in a row.
 */
private val saveChangesLabel: @Composable RowScope.() -> Unit = { Text("SAVE CHANGES", color = DeepBlack, fontWeight = FontWeight.Black) }

/**
 * A null content description means accessibility services skip this icon, so the surrounding
 * control has to carry its meaning.
 */
private val deleteIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Delete, null, tint = Color.Red.copy(alpha = 0.6f)) }
