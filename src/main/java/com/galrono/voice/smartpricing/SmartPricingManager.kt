/*
 * Keeps a per-store dictionary of item names and the prices they were billed at, held in a local
 * cache and mirrored to Firestore through SmartPricingRepository. One process-wide instance is
 * gated by a saved preference flag. initialize points the cache at a store, loads every stored
 * item and then listens for changes. The recording methods copy the cached map, fold bill items
 * into it, write the whole map back to the cache, and save to the cloud only when a new name or
 * price appears. All background work runs on one IO scope whose SupervisorJob keeps one failed
 * coroutine from cancelling the others.
 */
package com.galrono.voice.smartpricing

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.galrono.voice.models.BillItem
import com.galrono.voice.voice.SmartRetailParser
import com.google.firebase.Timestamp
import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * getInstance passes only the application context in, and that is the context the cache manager
 * and preferences receive.
 */
@SuppressLint("StaticFieldLeak")
class SmartPricingManager private constructor(context: Context) {
    
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    private val repository = SmartPricingRepository()
    private val cacheManager = SmartPricingCacheManager(context)
    
    private val prefs: SharedPreferences = context.getSharedPreferences("galrono_settings", Context.MODE_PRIVATE)
    
    /**
     * The recording methods read this flow's current value as the base map they change and write
     * back.
     */
    val cachedItems: StateFlow<Map<String, SmartItem>>
        get() = cacheManager.cachedItems



    companion object {
        @Volatile
        private var INSTANCE: SmartPricingManager? = null
        
        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second check inside the lock stops two racing threads from each creating one. Only
         * the first caller's context is ever used.
         */
        fun getInstance(context: Context): SmartPricingManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: run {
                    val instance = SmartPricingManager(context.applicationContext)
                    INSTANCE = instance
                    instance
                }
            }
        }
    }

    /**
     * Defaults to false, so every gated method does nothing until this is set; apply writes the
     * change asynchronously.
     */
    var isEnabled: Boolean
        get() = prefs.getBoolean("smart_pricing_enabled", false)
        set(value) = prefs.edit().putBoolean("smart_pricing_enabled", value).apply()

    fun shouldSyncToday(): Boolean {
        if (!isEnabled) return false
        val lastSync = prefs.getLong("last_smart_pricing_sync", 0)
        // Whole days since the epoch, so the day changes at UTC midnight. A lastSync of 0 gives
        // day 0, so an enabled manager that has never called markSynced always reports true.
        val today = System.currentTimeMillis() / (24 * 60 * 60 * 1000)
        val lastSyncDay = lastSync / (24 * 60 * 60 * 1000)
        return today > lastSyncDay
    }

    fun markSynced() {
        prefs.edit().putLong("last_smart_pricing_sync", System.currentTimeMillis()).apply()
    }

    private var syncJob: Job? = null
    private var snapshotListener: ListenerRegistration? = null
    private var currentInitializedStoreId: String? = null

    /**
     * Cancelling the job does not detach a listener that is already registered, so it is removed
     * separately. Clearing the store id makes the next initialize do a full setup.
     */
    fun stopSync() {
        syncJob?.cancel()
        snapshotListener?.remove()
        snapshotListener = null
        currentInitializedStoreId = null
    }

    /**
     * Initializes the manager and starts real-time monitoring for a specific store.
     * Only performs the necessary sync if needed.
     */
    fun initialize(storeId: String, forceRefresh: Boolean = false) {
        if (!isEnabled) {
            stopSync()
            return
        }

        // Skips repeat setup for the same store only when a listener reference exists;
        // forceRefresh always rebuilds.
        if (!forceRefresh && currentInitializedStoreId == storeId && snapshotListener != null) {
            return
        }

        Log.d("SmartPricingManager", "Initializing sync for store: $storeId (force=$forceRefresh)")
        // Recorded before the coroutine starts, so a second call made during the fetch sees this
        // store id.
        currentInitializedStoreId = storeId
        
        // Use a independent job for initialization
        syncJob?.cancel()
        snapshotListener?.remove()

        // switchStore runs first so the fetched items and the listener's updates are written after
        // the cache points at storeId.
        syncJob = scope.launch {
            // 1. Switch cache context to new store
            cacheManager.switchStore(storeId)
            
            // 2. Perform Initial Full Fetch to ensure we are up to date
            val items = repository.fetchAllItems(storeId)
            // An empty fetch leaves the cache as switchStore left it instead of writing an empty
            // list.
            if (items.isNotEmpty()) {
                cacheManager.updateCache(items)
            }

            // 3. Start Real-time Listener (Incremental Updates)
            snapshotListener = repository.getItemsCollection(storeId)
                .addSnapshotListener { snapshot, error ->
                    if (error == null && snapshot != null && !snapshot.metadata.hasPendingWrites()) {
                        // Snapshots with unconfirmed local writes are skipped, so this device's
                        // own saveItem calls reach the cache through this path only after the
                        // server confirms them. toObjects converts every document in the snapshot,
                        // not just the changed ones.
                        val updatedItems = snapshot.toObjects(SmartItem::class.java)
                        cacheManager.updateCache(updatedItems)
                    }
                }
        }
    }

    /**
     * Learns prices from a list of bill items.
     */
    fun recordBillItems(storeId: String, items: List<BillItem>) {
        if (!isEnabled) return
        
        scope.launch {
            // A working copy of the cache; it is changed inside the loop and written back once at
            // the end.
            val currentMap = cacheManager.cachedItems.value.toMutableMap()
            val now = Timestamp.now()

            for (item in items) {
                val preprocessed = SmartRetailParser.preprocessText(item.name)
                // A price that does not parse drops the item completely, so it adds to no count.
                val price = item.unitPrice.toDoubleOrNull() ?: continue
                val unit = item.unit.ifEmpty { "Piece" }
                
                // The map key is the lowercased, trimmed name, while the stored SmartItem keeps
                // the preprocessed name as it is.
                val normalizedKey = preprocessed.lowercase().trim()
                val existingItem = currentMap[normalizedKey]
                
                var isNew = false
                val updatedItem = if (existingItem != null) {
                    val variants = existingItem.variants.toMutableList()
                    // Prices within 0.01 count as one variant. For example, an existing 10.0 and a
                    // new 10.005 differ by 0.005, so the count is bumped; a new 10.02 adds a
                    // variant instead.
                    val variantIndex = variants.indexOfFirst { Math.abs(it.price - price) < 0.01 }
                    
                    if (variantIndex != -1) {
                        val v = variants[variantIndex]
                        variants[variantIndex] = v.copy(usageCount = v.usageCount + 1, lastUsed = now)
                    } else {
                        variants.add(SmartVariant(price = price, usageCount = 1, lastUsed = now))
                        // isNew marks only a new name or a new price. Count bumps on known prices
                        // stay in the cache and are not saved.
                        isNew = true
                    }
                    // The unit from the latest bill overwrites the stored one, and totalUsageCount
                    // grows on every recording.
                    existingItem.copy(unit = unit, variants = variants, totalUsageCount = existingItem.totalUsageCount + 1, lastUsed = now)
                } else {
                    isNew = true
                    SmartItem(name = preprocessed, unit = unit, variants = listOf(SmartVariant(price = price, usageCount = 1, lastUsed = now)), totalUsageCount = 1, lastUsed = now)
                }

                currentMap[normalizedKey] = updatedItem
                
                // Save new items or new prices to the cloud
                if (isNew) {
                    repository.saveItem(storeId, updatedItem)
                }
            }

            cacheManager.updateCache(currentMap.values.toList())
        }
    }

    /**
     * Bootstraps the Smart Pricing dictionary from existing bill history.
     */
    suspend fun syncFromHistory(storeId: String) {
        // Reads at most 1000 past bills for the store.
        val bills = repository.fetchPastBills(storeId, 1000)
        if (bills.isEmpty()) return

        val tempItems = mutableMapOf<String, SmartItem>()

        for (bill in bills) {
            for (item in bill.items) {
                // Unlike the recording methods, names here are only trimmed and not passed through
                // preprocessText, so their keys can differ from keys built for the same text
                // there.
                val name = item.name.trim()
                val price = item.unitPrice.toDoubleOrNull() ?: continue
                val normalizedKey = name.lowercase().trim()
                
                val existing = tempItems[normalizedKey]
                val bTime = bill.timestamp
                
                val updatedEntry = if (existing != null) {
                    val variants = existing.variants.toMutableList()
                    // Prices must match exactly here; there is no 0.01 tolerance.
                    val vIndex = variants.indexOfFirst { it.price == price }
                    if (vIndex != -1) {
                        val v = variants[vIndex]
                        variants[vIndex] = v.copy(usageCount = v.usageCount + 1, lastUsed = bTime)
                    } else {
                        variants.add(SmartVariant(price = price, usageCount = 1, lastUsed = bTime))
                    }
                    // The unit from the first occurrence is kept. lastUsed keeps the later time by
                    // seconds: if the existing time is at 500 s and the bill is at 300 s, 500
                    // stays; a null existing time counts as 0, so any bill time wins.
                    existing.copy(variants = variants, totalUsageCount = existing.totalUsageCount + 1, lastUsed = if (bTime.seconds > (existing.lastUsed?.seconds ?: 0L)) bTime else existing.lastUsed)
                } else {
                    SmartItem(name = name, unit = item.unit.ifEmpty { "Piece" }, variants = listOf(SmartVariant(price = price, usageCount = 1, lastUsed = bTime)), totalUsageCount = 1, lastUsed = bTime)
                }
                tempItems[normalizedKey] = updatedEntry
            }
        }

        // Every built item is saved, not only new ones, after a single cache update.
        if (tempItems.isNotEmpty()) {
            val finalItems = tempItems.values.toList()
            // Batch update Cache once
            cacheManager.updateCache(finalItems)
            // Save every item to the cloud
            finalItems.forEach { repository.saveItem(storeId, it) }
        }
    }

    /**
     * Hybrid Resolution:
     * 1. Try Cache
     * 2. If miss, try Firestore
     * 3. If hit, update local cache
     */
    suspend fun resolveItem(storeId: String, itemName: String): Triple<SmartItem?, Boolean, Boolean> {
        // The Triple holds the item, whether it came from the cache, and whether the cloud was
        // queried. When disabled it returns (null, false, false).
        if (!isEnabled) return Triple(null, false, false)

        // 1. Try Cache
        val cachedItem = cacheManager.getItem(itemName)
        if (cachedItem != null) {
            return Triple(cachedItem, true, false) // Found in Cache
        }

        // 2. Try Cloud if not in cache
        val cloudItem = repository.fetchItem(storeId, itemName)
        if (cloudItem != null) {
            // Sync found item to cache
            val currentMap = cacheManager.cachedItems.value.toMutableMap()
            // The entry is stored under the lowercased, trimmed query name, not under cloudItem's
            // own name.
            currentMap[itemName.lowercase().trim()] = cloudItem
            cacheManager.updateCache(currentMap.values.toList())
            return Triple(cloudItem, false, true) // Found in Cloud
        }

        return Triple(null, false, true) // Queried Cloud but found nothing
    }

    /**
     * Record usage instantly from a single item
     */
    fun recordUsage(storeId: String, billItem: BillItem) {
        if (!isEnabled) return
        scope.launch {
            // The name is preprocessed as in recordBillItems, so both methods build the same key
            // for the same text.
            val name = SmartRetailParser.preprocessText(billItem.name)
            val price = billItem.unitPrice.toDoubleOrNull() ?: return@launch
            val unit = billItem.unit.ifEmpty { "Piece" }
            
            // Update Cache
            val existing = cacheManager.getItem(name)
            val now = Timestamp.now()
            
            var isNew = false
            val updatedItem = if (existing != null) {
                val variants = existing.variants.toMutableList()
                // Uses the same 0.01 price tolerance as recordBillItems.
                val vIndex = variants.indexOfFirst { Math.abs(it.price - price) < 0.01 }
                if (vIndex != -1) {
                     val v = variants[vIndex]
                     variants[vIndex] = v.copy(usageCount = v.usageCount + 1, lastUsed = now)
                } else {
                     variants.add(SmartVariant(price = price, usageCount = 1, lastUsed = now))
                     isNew = true
                }
                existing.copy(unit = unit, variants = variants, totalUsageCount = existing.totalUsageCount + 1, lastUsed = now)
            } else {
                isNew = true
                SmartItem(name = name, unit = unit, variants = listOf(SmartVariant(price = price, usageCount = 1, lastUsed = now)), totalUsageCount = 1, lastUsed = now)
            }
            
            // Update Full Cache
            val currentMap = cacheManager.cachedItems.value.toMutableMap()
            currentMap[name.lowercase().trim()] = updatedItem
            cacheManager.updateCache(currentMap.values.toList())

            // Save new items or new prices to the cloud
            if (isNew) {
                repository.saveItem(storeId, updatedItem)
            }
        }
    }

    /**
     * Delete a specific item
     */
    fun deleteItem(storeId: String, itemName: String) {
        scope.launch {
            // Works whether or not isEnabled is set. The cloud document is deleted before the
            // cache entry is removed under the normalized name.
            repository.deleteItem(storeId, itemName)
            
            // Update Local Cache
            val currentMap = cacheManager.cachedItems.value.toMutableMap()
            currentMap.remove(itemName.lowercase().trim())
            cacheManager.updateCache(currentMap.values.toList())
        }
    }
    
    /**
     * Clear all dictionary data for the store (Factory Reset)
     */
    fun clearAll(storeId: String) {
        scope.launch {
            // The cloud data is cleared first, and the local cache only after that call returns.
            repository.clearAll(storeId)
            cacheManager.clearCache()
        }
    }
}
