/*
 * Pairs an item's current stock count with its stock-out prediction and demand trend, both kept as
 * strings.
 */
package com.galrono.voice.models

data class InventoryProjection(
    val name: String,
    val emoji: String,
    val currentStock: Int,
    val predictedStockOut: String, 
    val demandTrend: String 
)
