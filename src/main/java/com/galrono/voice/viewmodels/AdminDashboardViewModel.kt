/*
 * Drives an admin dashboard by keeping Firestore snapshot listeners for one store and folding each
 * snapshot into a single DashboardState flow. Construction and each setPeriod call restart the
 * sync. A coroutine first resolves the store ID, then attaches either a daily or a month-range
 * analytics listener, plus listeners for item totals and recent bills. Each listener changes only
 * its own fields through update, so their results merge without erasing one another. The listener
 * handles are shared mutable fields; they are removed before each restart and when the ViewModel
 * is cleared.
 */
package com.galrono.voice.viewmodels

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galrono.voice.models.AppUser
import com.galrono.voice.models.DashboardState
import com.galrono.voice.models.FinalBill
import com.galrono.voice.models.ItemAnalyticsModel
import com.galrono.voice.repository.FirebaseRepository
import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.ListenerRegistration
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The repository defaults to a fresh FirebaseRepository, but a different one can be passed in
 * through the constructor.
 */
class AdminDashboardViewModel(
    private val repository: FirebaseRepository = FirebaseRepository()
) : ViewModel() {

    private val _uiState = MutableStateFlow(DashboardState())
    val uiState: StateFlow<DashboardState> = _uiState.asStateFlow()

    /**
     * Holds the store ID once it resolves to a non-empty value, so later period switches skip the
     * profile lookup. An empty result is not cached, so the lookup is tried again on the next
     * sync.
     */
    private var resolvedStoreId: String? = null
    /**
     * Only the "Today" branch sets this listener; monthlyAnalyticsListener belongs to the other
     * branch. Both are removed on restart, whichever branch ran last.
     */
    private var analyticsListener: ListenerRegistration? = null
    private var itemAnalyticsListener: ListenerRegistration? = null
    private var recentBillsListener: ListenerRegistration? = null
    private var monthlyAnalyticsListener: ListenerRegistration? = null
    /**
     * This is the coroutine that resolves the store and attaches the listeners. It is cancelled on
     * restart so that a late profile lookup cannot attach listeners for a period the user has
     * already left.
     */
    private var syncJob: Job? = null

    /**
     * This runs the first sync with the default period from DashboardState.
     */
    init {
        loadData()
    }

    /**
     * The period is written to the state before loadData runs, because loadData reads the period
     * back from the state rather than taking it as an argument.
     */
    fun setPeriod(period: String) {
        _uiState.update { it.copy(selectedPeriod = period) }
        loadData()
    }

    private fun loadData() {
        startRealtimeSync(_uiState.value.selectedPeriod)
    }

    private fun startRealtimeSync(period: String) {
        // Old listeners, and a sync still waiting for the profile, are removed before the new
        // coroutine starts, so switching period never leaves two sets writing into the same state.
        analyticsListener?.remove()
        itemAnalyticsListener?.remove()
        recentBillsListener?.remove()
        monthlyAnalyticsListener?.remove()
        syncJob?.cancel()

        syncJob = viewModelScope.launch {
            try {
                // Staff users sync the store named in their profile; any other user syncs the
                // store keyed by their own uid. A missing profile yields "", which stops the sync
                // below.
                val storeId = resolvedStoreId ?: run {
                    val userDoc = repository.getUserProfile()
                    val user = userDoc?.toObject(AppUser::class.java)
                    (if (user?.role == "staff") user.storeId else user?.uid ?: "").also {
                        if (!it.isNullOrEmpty()) resolvedStoreId = it
                    }
                }

                Log.d("DASHBOARD_DEBUG", "Starting sync for StoreID: $storeId")
                if (storeId.isNullOrEmpty()) {
                    Log.e("DASHBOARD_ERROR", "StoreID resolution failed!")
                    return@launch
                }

                // Only the exact string "Today" picks the daily document. Any other period value
                // falls through to the current-month query.
                if (period == "Today") {
                    val todayDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
                    analyticsListener =
                        repository.getDailyAnalytics(storeId, todayDate).addSnapshotListener { snapshot, e ->
                            if (e != null) {
                                Log.e("DASHBOARD_ERROR", "Daily analytics error: ${e.message}")
                                return@addSnapshotListener
                            }
                            if (snapshot != null && snapshot.exists()) {
                                val rev = snapshot.getDouble("totalRevenue") ?: 0.0
                                val bills = snapshot.getLong("totalBills") ?: 0
                                // Read as Number: whole amounts come back as Long, others as Double.
                                val methods = (snapshot.get("paymentStats") as? Map<String, Number>)
                                    ?.mapValues { it.value.toDouble() } ?: emptyMap()
                                val hourlyMap = snapshot.get("hourlyRevenue") as? Map<String, Number> ?: emptyMap()
                                // This builds exactly 24 slots, one per hour, from zero-padded
                                // keys. Hour 9 reads key "09", and an hour with no entry becomes
                                // 0f. The chart therefore always gets a full day even when the map
                                // is sparse.
                                val hourlyList = (0..23).map { h ->
                                    val hStr = String.format(Locale.US, "%02d", h)
                                    (hourlyMap[hStr] ?: 0.0).toFloat()
                                }

                                _uiState.update {
                                    it.copy(
                                        todayRevenue = rev,
                                        totalBills = bills,
                                        paymentDistribution = methods,
                                        hourlyRevenue = hourlyList
                                    )
                                }
                            } else {
                                // When there is no document for today, the fields are reset to
                                // zeros instead of being left alone, so a new day never shows
                                // figures from before.
                                _uiState.update {
                                    it.copy(
                                        todayRevenue = 0.0,
                                        totalBills = 0L,
                                        paymentDistribution = emptyMap(),
                                        hourlyRevenue = List(24) { 0f }
                                    )
                                }
                            }
                        }
                } else {
                    // The document IDs are compared as strings, so the fixed "-31" bound also
                    // covers shorter months.
                    val currentMonth =
                        SimpleDateFormat("yyyy-MM", Locale.US).format(Date())
                    // Daily analytics documents are keyed by date, so the month is a document-ID range
                    monthlyAnalyticsListener = repository.firestore
                        .collection("users")
                        .document(storeId)
                        .collection("analytics")
                        .whereGreaterThanOrEqualTo(FieldPath.documentId(), "$currentMonth-01")
                        .whereLessThanOrEqualTo(FieldPath.documentId(), "$currentMonth-31")
                        .addSnapshotListener { snapshot, e ->
                            if (e != null) {
                                Log.e("DASHBOARD_ERROR", "Monthly analytics error: ${e.message}")
                                return@addSnapshotListener
                            }
                            // Every document in the month is summed on each snapshot. For example,
                            // one day with cash 100 and another with cash 50 gives cash 150. The
                            // monthly total is written into todayRevenue. hourlyRevenue is not
                            // touched here, so it keeps its last value.
                            if (snapshot != null) {
                                var totalRev = 0.0
                                var totalBills = 0L
                                val combinedMethods = mutableMapOf<String, Double>()

                                snapshot.documents.forEach { doc ->
                                    totalRev += doc.getDouble("totalRevenue") ?: 0.0
                                    totalBills += doc.getLong("totalBills") ?: 0
                                    val methods = doc.get("paymentStats") as? Map<String, Number> ?: emptyMap()
                                    methods.forEach { (method, amt) ->
                                        combinedMethods[method] = (combinedMethods[method] ?: 0.0) + amt.toDouble()
                                    }
                                }

                                _uiState.update {
                                    it.copy(
                                        todayRevenue = totalRev,
                                        totalBills = totalBills,
                                        paymentDistribution = combinedMethods
                                    )
                                }
                            }
                        }
                }

                // This listener and the one for recent bills are attached for both periods; they
                // do not depend on the period.
                itemAnalyticsListener = repository.getItemAnalytics(storeId).addSnapshotListener { snapshot, e ->
                    if (e != null) {
                        Log.e("DASHBOARD_ERROR", "Item analytics error: ${e.message}")
                        return@addSnapshotListener
                    }
                    if (snapshot != null) {
                        // A missing name falls back to the document ID. Items are ranked by
                        // quantity sold rather than by revenue.
                        val items = snapshot.documents.map { doc ->
                            ItemAnalyticsModel(
                                name = doc.getString("name") ?: doc.id,
                                emoji = doc.getString("emoji") ?: "📦",
                                totalSold = doc.getDouble("totalSold") ?: 0.0,
                                totalRevenue = doc.getDouble("totalRevenue") ?: 0.0
                            )
                        }.sortedByDescending { it.totalSold }
                        _uiState.update { it.copy(topItems = items) }
                    }
                }

                // The repository is asked for the latest bills with a limit of 5, and the list
                // replaces recentTransactions on every snapshot.
                recentBillsListener = repository.getRecentBills(storeId, 5).addSnapshotListener { snapshot, e ->
                    if (e != null) {
                        Log.e("DASHBOARD_ERROR", "Recent bills error: ${e.message}")
                        return@addSnapshotListener
                    }
                    if (snapshot != null) {
                        val bills = snapshot.toObjects(FinalBill::class.java)
                        Log.d("DASHBOARD_DEBUG", "Fetched ${bills.size} recent bills")
                        _uiState.update { it.copy(recentTransactions = bills) }
                    }
                }
            } catch (e: Exception) {
                Log.e("DASHBOARD_ERROR", "Sync setup failed: ${e.message}")
            }
        }
    }

    /**
     * The Firestore listeners are not tied to viewModelScope, so they must be removed here or they
     * would keep delivering snapshots after the screen is gone.
     */
    override fun onCleared() {
        super.onCleared()
        analyticsListener?.remove()
        itemAnalyticsListener?.remove()
        recentBillsListener?.remove()
        monthlyAnalyticsListener?.remove()
    }
}
