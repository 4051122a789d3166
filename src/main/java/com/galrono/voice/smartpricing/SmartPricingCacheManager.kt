package com.galrono.voice.smartpricing

import android.content.Context
import com.google.firebase.Timestamp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * The local price cache of one store at a time, kept in SharedPreferences per store id. The map key
 * is the item's lowercased, trimmed name, as SmartPricingManager builds its keys.
 */
class SmartPricingCacheManager(context: Context) {

    private val prefs = context.getSharedPreferences("smart_pricing_cache", Context.MODE_PRIVATE)
    private var storeId = ""

    private val _cachedItems = MutableStateFlow<Map<String, SmartItem>>(emptyMap())
    val cachedItems: StateFlow<Map<String, SmartItem>> = _cachedItems.asStateFlow()

    /**
     * Loads the stored cache of another store; the same store keeps what is in memory.
     */
    fun switchStore(storeId: String) {
        if (storeId == this.storeId) return
        this.storeId = storeId
        val json = prefs.getString("items_$storeId", null)
        _cachedItems.value = if (json == null) emptyMap() else {
            val array = JSONArray(json)
            (0 until array.length()).map { itemFromJson(array.getJSONObject(it)) }.associateBy { key(it.name) }
        }
    }

    /**
     * Replaces the whole cache of the current store with these items.
     */
    fun updateCache(items: List<SmartItem>) {
        _cachedItems.value = items.associateBy { key(it.name) }
        prefs.edit().putString("items_$storeId", JSONArray(items.map { itemToJson(it) }).toString()).apply()
    }

    fun getItem(name: String): SmartItem? = _cachedItems.value[key(name)]

    fun clearCache() {
        _cachedItems.value = emptyMap()
        prefs.edit().remove("items_$storeId").apply()
    }

    private fun key(name: String) = name.lowercase().trim()

    private fun itemToJson(item: SmartItem) = JSONObject()
        .put("name", item.name)
        .put("unit", item.unit)
        .put("totalUsageCount", item.totalUsageCount)
        .put("lastUsed", item.lastUsed?.toDate()?.time)
        .put("variants", JSONArray(item.variants.map {
            JSONObject().put("price", it.price).put("usageCount", it.usageCount).put("lastUsed", it.lastUsed?.toDate()?.time)
        }))

    private fun itemFromJson(json: JSONObject): SmartItem {
        val variants = json.getJSONArray("variants")
        return SmartItem(
            name = json.getString("name"),
            unit = json.getString("unit"),
            variants = (0 until variants.length()).map { i ->
                val v = variants.getJSONObject(i)
                SmartVariant(price = v.getDouble("price"), usageCount = v.getInt("usageCount"), lastUsed = timestamp(v))
            },
            totalUsageCount = json.getInt("totalUsageCount"),
            lastUsed = timestamp(json)
        )
    }

    private fun timestamp(json: JSONObject): Timestamp? =
        if (json.has("lastUsed")) Timestamp(java.util.Date(json.getLong("lastUsed"))) else null
}
