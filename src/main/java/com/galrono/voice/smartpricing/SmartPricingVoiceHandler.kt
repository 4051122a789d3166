/*
 * Turns a spoken billing phrase into either one priced bill item or a set of price variants to
 * choose from. Parser output is returned unchanged when smart pricing is off or every parsed item
 * has a positive price. Otherwise the quantity, unit and name are resolved against the store's
 * prices through SmartPricingManager, retrying with a translated name on a miss. The third value
 * of the triple names the path taken.
 */
package com.galrono.voice.smartpricing

import android.content.Context
import com.galrono.voice.models.BillItem
import com.galrono.voice.voice.SmartRetailParser
import java.util.Locale

class SmartPricingVoiceHandler(context: Context) {

    private val manager = SmartPricingManager.getInstance(context)

    /**
     * Handle voice input with smart pricing.
     * Returns: Triple(parsed items, smart variants if multiple, matchType)
     * If smart pricing is disabled → return normally
     */
    suspend fun handleSpeech(
        storeId: String,
        text: String
    ): Triple<List<BillItem>, Map<String, List<SmartVariant>>, String> {

        if (!manager.isEnabled) {
            val regularItems = SmartRetailParser.parseSpeech(text)
            return Triple(regularItems, emptyMap(), "")
        }

        // 1. Try regular parsing first (detects explicit price)
        val regularItems = SmartRetailParser.parseSpeech(text)

        // Every parsed item must have a positive numeric price; one item with a blank or zero
        // price sends the whole input down the smart path, which then uses only the first item.
        val hasExplicitPrice = regularItems.isNotEmpty() && regularItems.all {
            (it.unitPrice.toDoubleOrNull() ?: 0.0) > 0.0
        }

        if (hasExplicitPrice) {
            return Triple(regularItems, emptyMap(), "EXPLICIT")
        }

        // 2. No explicit price → smart pricing
        val extracted = regularItems.firstOrNull()
        val qtyStr = extracted?.qty ?: ""
        val unitStr = extracted?.unit ?: ""
        val nameStr = extracted?.name ?: ""

        // 3. If the parser found no item name, fall back to the qty/unit/name extractor.
        val fallbackData = if (nameStr.isNotEmpty()) {
            Triple(qtyStr, unitStr, nameStr)
        } else {
            // When no name can be found either, the method exits early with empty results and an
            // empty match type rather than NOT_FOUND.
            extractQtyUnitName(text) ?: return Triple(emptyList(), emptyMap(), "")
        }

        val finalQty = fallbackData.first
        val finalUnit = fallbackData.second
        val finalName = fallbackData.third

        // A missing or unparsable quantity counts as 1, so "sugar" is priced as one unit.
        val baseQty = finalQty.toDoubleOrNull() ?: 1.0
        
        var convertedQty = baseQty
        var resolveUnit = finalUnit

        // Convert quantity and unit only when a unit was found.
        if (finalUnit.isNotEmpty()) {
            val result = SmartRetailParser.convertUnit(baseQty, finalUnit)
            convertedQty = result.first
            resolveUnit = result.second
        }

        // Resolve item for this store
        var (itemData, fromCache) = manager.resolveItem(storeId, finalName)
        var matchTypeStr = if (fromCache) "CACHE" else "CLOUD"

        // Cross-language fallback
        if (itemData == null) {
            val hindiName = SmartRetailParser.translateToHindi(finalName)
            // The second lookup runs only when translation changes the name, and its cache flag
            // replaces the first one.
            if (hindiName != finalName) {
                val resHindi = manager.resolveItem(storeId, hindiName)
                itemData = resHindi.first
                matchTypeStr = if (resHindi.second) "CACHE" else "CLOUD"
            }
        }

        if (itemData == null) {
            // Still can't determine price → return empty
            return Triple(emptyList(), emptyMap(), "NOT_FOUND")
        }

        // Sort variants by usageCount descending to show most used price first
        val sortedVariants = itemData.variants.sortedByDescending { it.usageCount }

        if (sortedVariants.isEmpty()) {
            return Triple(emptyList(), emptyMap(), "NOT_FOUND")
        }

        // With several variants no bill item is built; the caller gets the variants keyed by
        // qty|unit|name, using the stored item's unit when none was spoken.
        if (sortedVariants.size > 1) {
            // MULTIPLE variants → return them all so the caller can choose
            val qtyDisplay = if (convertedQty % 1.0 == 0.0) convertedQty.toInt().toString() else "%.3f".format(Locale.US, convertedQty).trimEnd('0')
            
            // Map key has the form qty|unit|name
            val displayKey = "${qtyDisplay}|${if(resolveUnit.isNotEmpty()) resolveUnit else itemData.unit}|$finalName"
            return Triple(emptyList(), mapOf(displayKey to sortedVariants), matchTypeStr)
        } else {
            // SINGLE variant → Use directly
            val selectedVariant = sortedVariants[0]
            
            val finalUnit = if (resolveUnit.isNotEmpty()) resolveUnit else itemData.unit
            // Whole quantities print without decimals; others are rounded to three places and
            // trailing zeros dropped, so 0.25 becomes "0.250" then "0.25".
            val qtyDisplay = if (convertedQty % 1.0 == 0.0) convertedQty.toInt().toString() else "%.3f".format(Locale.US, convertedQty).trimEnd('0')
            
            val displayName = finalName.replaceFirstChar { it.uppercase() }
            val priceStr = "%.2f".format(Locale.US, selectedVariant.price)
            // The total is quantity times variant price, e.g. 2 × 45.5 gives "91.00"; Locale.US
            // keeps a dot as the decimal separator.
            val totalStr = "%.2f".format(Locale.US, convertedQty * selectedVariant.price)

            val billItem = BillItem(
                name = displayName,
                qty = qtyDisplay,
                unit = finalUnit,
                unitPrice = priceStr,
                totalPrice = totalStr
            )
            return Triple(listOf(billItem), emptyMap(), matchTypeStr)
        }
    }

    /**
     * Fallback extractor for qty + unit + name
     */
    private fun extractQtyUnitName(text: String): Triple<String, String, String>? {
        // Splits preprocessed text on whitespace; a leading number is the quantity and a following
        // recognised unit word the unit, while a leading unit with no number keeps quantity "1".
        val processed = SmartRetailParser.preprocessText(text)
        val tokens = processed.split("\\s+".toRegex()).filter { it.isNotBlank() }
        if (tokens.isEmpty()) return null

        var index = 0
        var quantity = "1"
        var unit = ""

        val qVal = tokens[0].toDoubleOrNull()
        if (qVal != null) {
            // Whole numbers drop the fractional part, so 2.0 becomes "2" while 2.5 stays "2.5".
            quantity = if (qVal % 1.0 == 0.0) qVal.toInt().toString() else qVal.toString()
            index = 1
            if (tokens.size > 1) {
                val uVal = SmartRetailParser.getNormalizedUnit(tokens[1])
                if (uVal != null) {
                    unit = uVal
                    index = 2
                }
            }
        } else {
            val uVal = SmartRetailParser.getNormalizedUnit(tokens[0])
            if (uVal != null) {
                unit = uVal
                index = 1
            }
        }

        // Input made only of a quantity and/or unit yields null, leaving nothing to name the item.
        if (index >= tokens.size) return null
        
        val name = tokens.subList(index, tokens.size).joinToString(" ").trim()
        return if (name.isNotBlank()) {
            Triple(quantity, unit, name)
        } else null
    }
}
