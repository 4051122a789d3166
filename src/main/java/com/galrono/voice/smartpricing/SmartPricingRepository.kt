/*
 * Keeps per-store pricing items as Firestore documents under
 * workspace_settings/{storeId}/smart_pricing, each keyed by a normalized item name, and reads the
 * store's recent bills from the top-level bills collection. Every method catches exceptions: reads
 * return null or an empty list, and writes only log, so callers cannot tell a failure from missing
 * data. saveItem merges an incoming item with the stored one inside a transaction, matching
 * variants by price.
 */
package com.galrono.voice.smartpricing

import android.util.Log
import com.galrono.voice.models.FinalBill
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import kotlinx.coroutines.tasks.await

class SmartPricingRepository {

    private val firestore = FirebaseFirestore.getInstance()

    fun getItemsCollection(storeId: String): CollectionReference {
        return firestore.collection("workspace_settings")
            .document(storeId)
            .collection("smart_pricing")
    }

    suspend fun fetchItem(storeId: String, itemName: String): SmartItem? {
        return try {
            // Lowercases, trims and turns slashes into underscores, since a slash would split the
            // Firestore path; " Rice/Dal" becomes "rice_dal". saveItem and deleteItem use the same
            // key, so names differing only in case or outer spaces share one document.
            val docId = itemName.lowercase().trim().replace("/", "_")
            val doc = getItemsCollection(storeId).document(docId).get().await()
            doc.toObject(SmartItem::class.java)
        } catch (e: Exception) {
            // A missing document also yields null here, so absence and failure look the same.
            null
        }
    }

    suspend fun fetchAllItems(storeId: String): List<SmartItem> {
        return try {
            val snapshot = getItemsCollection(storeId).get().await()
            snapshot.toObjects(SmartItem::class.java)
        } catch (e: Exception) {
            Log.e("SmartPricingRepo", "Error fetching items", e)
            emptyList()
        }
    }

    /**
     * Newest bills first, at most limit of them; a failed query, for example one lacking the
     * required composite index, returns an empty list.
     */
    suspend fun fetchPastBills(storeId: String, limit: Long = 2000L): List<FinalBill> {
        return try {
            val snapshot = firestore.collection("bills")
                .whereEqualTo("storeId", storeId)
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .limit(limit)
                .get()
                .await()
            snapshot.toObjects(FinalBill::class.java)
        } catch (e: Exception) {
            Log.e("SmartPricingRepo", "Error fetching past bills", e)
            emptyList()
        }
    }

    suspend fun saveItem(storeId: String, item: SmartItem) {
        try {
            val docId = item.name.lowercase().trim().replace("/", "_")
            val docRef = getItemsCollection(storeId).document(docId)
            
            // Merge with any stored entry inside a transaction.
            firestore.runTransaction { transaction ->
                val snapshot = transaction.get(docRef)
                val existing = snapshot.toObject(SmartItem::class.java)
                
                if (existing == null) {
                    // Save fresh
                    transaction.set(docRef, item)
                } else {
                    // Merge variants by price
                    val mergedVariants = existing.variants.toMutableList()
                    item.variants.forEach { variant ->
                        // The incoming counts are running totals, so a matching price keeps the
                        // larger count instead of adding the two. Else add the variant.
                        val matchIndex = mergedVariants.indexOfFirst { Math.abs(it.price - variant.price) < 0.01 }
                        if (matchIndex != -1) {
                            val currentV = mergedVariants[matchIndex]
                            mergedVariants[matchIndex] = currentV.copy(
                                usageCount = maxOf(currentV.usageCount, variant.usageCount),
                                lastUsed = if ((variant.lastUsed?.seconds ?: 0L) > (currentV.lastUsed?.seconds ?: 0L)) variant.lastUsed else currentV.lastUsed
                            )
                        } else {
                            mergedVariants.add(variant)
                        }
                    }
                    
                    // The name stays as stored, the unit comes from the incoming item, and the
                    // total is recomputed from merged variants, so counts 7 and 3 give 10.
                    val updated = existing.copy(
                        name = existing.name,
                        unit = item.unit,
                        variants = mergedVariants,
                        totalUsageCount = mergedVariants.sumOf { it.usageCount },
                        lastUsed = if ((item.lastUsed?.seconds ?: 0L) > (existing.lastUsed?.seconds ?: 0L)) item.lastUsed else existing.lastUsed
                    )
                    transaction.set(docRef, updated)
                }
            }.await()
            
        } catch (e: Exception) {
            // Failures are logged and not rethrown, so the caller carries on as if saved.
            Log.e("SmartPricingRepo", "Error saving item with transaction", e)
        }
    }

    suspend fun deleteItem(storeId: String, itemName: String) {
        try {
            val docId = itemName.lowercase().trim().replace("/", "_")
            getItemsCollection(storeId).document(docId).delete().await()
        } catch (e: Exception) {
            Log.e("SmartPricingRepo", "Error deleting item", e)
        }
    }

    suspend fun clearAll(storeId: String) {
        try {
            val snapshot = getItemsCollection(storeId).get().await()
            // All deletions commit in one batch, so either every listed document goes or none
            // does.
            val batch = firestore.batch()
            for (doc in snapshot.documents) {
                batch.delete(doc.reference)
            }
            batch.commit().await()
        } catch (e: Exception) {
            Log.e("SmartPricingRepo", "Error clearing all items", e)
        }
    }
}
