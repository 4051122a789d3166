/*
 * Loads sales analytics for the signed-in account's store and publishes them as one
 * SalesAnalyticsUiState flow. Construction starts a load from the first day of the current year up
 * to now, and loadRangeData can be called again for any other range. Each load finds the owner id
 * from the user profile, then reads item totals, the start year's analytics documents keyed by
 * date, and the range's bills. aggregateData then rebuilds the item, monthly and total figures
 * from those bills, replacing the earlier figures in the same state. Every change goes through
 * _uiState.update, and each step copies in only the fields it sets.
 */
package com.galrono.voice.viewmodels

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galrono.voice.models.FinalBill
import com.galrono.voice.repository.FirebaseRepository
import com.google.firebase.Timestamp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * The repository defaults to a new FirebaseRepository, so the no-argument constructor also works.
 */
class ItemSalesAnalyticsViewModel(
    private val repository: FirebaseRepository = FirebaseRepository()
) : ViewModel() {

    private val _uiState = MutableStateFlow(SalesAnalyticsUiState())
    /**
     * Read-only view of the state; only this class writes to _uiState.
     */
    val uiState: StateFlow<SalesAnalyticsUiState> = _uiState.asStateFlow()

    init {
        val calendar = Calendar.getInstance()

        // Only the day of the year is reset, so the start keeps the current time of day.
        calendar.set(Calendar.DAY_OF_YEAR, 1)
        val startOfYear = calendar.timeInMillis
        val endOfToday = System.currentTimeMillis()

        loadRangeData(startOfYear, endOfToday)
    }

    fun loadRangeData(startMillis: Long, endMillis: Long) {
        _uiState.update { it.copy(isLoading = true, startDate = startMillis, endDate = endMillis) }

        viewModelScope.launch {
            try {
                val userProfileSnapshot = repository.getUserProfile()
                val user = userProfileSnapshot?.toObject(com.galrono.voice.models.AppUser::class.java)
                // Staff read their store's data, and any other role reads its own uid; a missing
                // profile leaves ownerId null and ends the load below.
                val ownerId = if (user?.role == "staff") user.storeId else user?.uid

                if (ownerId.isNullOrEmpty()) {
                    // Nothing to load for this account, so the loading state ends here too.
                    _uiState.update { it.copy(isLoading = false) }
                    return@launch
                }

                // 1. Fetch Global Item Stats
                val snapshot = repository.getItemAnalytics(ownerId).get().await()
                // These all-time item totals stand until the range's bills are aggregated below.
                val globalItems = snapshot.documents.map { doc ->
                    ItemYearlyStats(
                        itemName = doc.getString("name") ?: doc.id,
                        totalQuantity = doc.getDouble("totalSold") ?: 0.0,
                        totalRevenue = doc.getDouble("totalRevenue") ?: 0.0,
                        monthlyBreakdown = emptyList() // Global stats only show totals
                    )
                }.sortedByDescending { it.totalRevenue }

                // 2. Fetch Monthly Revenue for the year of startMillis
                // Looks up docs in the 'analytics' collection whose IDs fall between "yyyy-01-01" and "yyyy-12-31"
                val yearPrefix = SimpleDateFormat("yyyy-", Locale.US).format(Date(startMillis))
                // Document IDs compare as strings, so the inclusive range covers every ID that
                // starts with the year, for example "2024-01-01" through "2024-12-31" for a
                // startMillis in 2024; only the start year is read, even when endMillis falls in a
                // later year.
                val monthlySnap = repository.firestore
                    .collection("users").document(ownerId).collection("analytics")
                    .whereGreaterThanOrEqualTo(com.google.firebase.firestore.FieldPath.documentId(), "${yearPrefix}01-01")
                    .whereLessThanOrEqualTo(com.google.firebase.firestore.FieldPath.documentId(), "${yearPrefix}12-31")
                    .get().await()

                val monthTotals = MutableList(12) { 0f }
                var yearlyTotal = 0.0

                monthlySnap.documents.forEach { doc ->
                    val revenue = doc.getDouble("totalRevenue") ?: 0.0
                    yearlyTotal += revenue

                    // The month is the second "-"-separated part of the document ID
                    val parts = doc.id.split("-")
                    if (parts.size >= 2) {
                        // For an ID such as "2024-03-15", parts[1] is "03", so the index is 2; an
                        // unreadable month falls back to index 0, January.
                        val monthIndex = (parts[1].toIntOrNull() ?: 1) - 1
                        if (monthIndex in 0..11) {
                            monthTotals[monthIndex] = monthTotals[monthIndex] + revenue.toFloat()
                        }
                    }
                }

                // 3. The store's bills between startMillis and endMillis, both inclusive, give each
                // item's monthly breakdown and the rows of the export
                val bills = repository.firestore.collection("bills")
                    .whereEqualTo("storeId", ownerId)
                    .whereGreaterThanOrEqualTo("timestamp", Timestamp(Date(startMillis)))
                    .whereLessThanOrEqualTo("timestamp", Timestamp(Date(endMillis)))
                    .get().await().toObjects(FinalBill::class.java)

                _uiState.update {
                    it.copy(
                        isLoading = false,
                        yearlyStats = globalItems,
                        totalRevenue = yearlyTotal,
                        monthlyRevenue = monthTotals
                    )
                }
                // The totals and monthly figures set just above are replaced here by values
                // computed from the bills, so they last only between the two updates.
                aggregateData(bills)

            } catch (e: Exception) {
                // Any failed read lands here, and earlier stats stay in place with only the
                // loading flag cleared.
                Log.e("ANALYTICS_ERROR", "Error: ${e.message}")
                _uiState.update { it.copy(isLoading = false) }
            }
        }
    }

    private fun aggregateData(bills: List<FinalBill>) {
        // Map: ItemName -> MonthIndex -> Stats
        val tempItemStore = mutableMapOf<String, MutableMap<Int, ItemMonthlyStats>>()
        var totalRevenue = 0.0
        val monthlyRevenue = MutableList(12) { 0f }
        val sdfMonth = SimpleDateFormat("MMMM", Locale.getDefault())

        bills.forEach { bill ->
            val cal = Calendar.getInstance().apply {
                time = bill.timestamp.toDate()
            }
            // Calendar.MONTH is 0-based and read in the default time zone, so it indexes
            // monthlyRevenue directly; the same month from different years shares one slot.
            val monthIndex = cal.get(Calendar.MONTH)

            totalRevenue += bill.grandTotal
            monthlyRevenue[monthIndex] = monthlyRevenue[monthIndex] + bill.grandTotal.toFloat()

            bill.items.forEach { item ->
                val qty = item.qty.toDoubleOrNull() ?: 1.0
                // Commas are dropped before parsing, so "1,250.50" becomes 1250.5; an unreadable
                // price adds nothing.
                val price = item.totalPrice.replace(",", "").toDoubleOrNull() ?: 0.0
                val itemName = item.name

                val monthMap = tempItemStore.getOrPut(itemName) { mutableMapOf() }
                val currentStats = monthMap.getOrPut(monthIndex) {
                    // The month name is formatted once, from the first bill that creates this item
                    // and month, in the default locale.
                    ItemMonthlyStats(sdfMonth.format(cal.time), 0.0, 0.0)
                }

                monthMap[monthIndex] = currentStats.copy(
                    quantity = currentStats.quantity + qty,
                    revenue = currentStats.revenue + price
                )
            }
        }

        // Each item's totals are sums over its months, and items are then ordered by revenue,
        // highest first.
        val finalYearlyList = tempItemStore.map { (itemName, monthsMap) ->
            val totalQty = monthsMap.values.sumOf { it.quantity }
            val totalRev = monthsMap.values.sumOf { it.revenue }

            // Create a simple list to sort the months correctly
            val sortedMonths = monthsMap.values.sortedBy {
                // Parsing a name such as "March" alone gives a date in that month, so its MONTH
                // value, 2, is the sort key.
                val cal = Calendar.getInstance()
                val sdf = SimpleDateFormat("MMMM", Locale.getDefault())
                // Safe parsing to avoid crash if month name is weird
                val date = try { sdf.parse(it.monthName) ?: Date() } catch (e: Exception) { Date() }
                cal.time = date
                cal.get(Calendar.MONTH)
            }

            ItemYearlyStats(
                itemName = itemName,
                totalQuantity = totalQty,
                totalRevenue = totalRev,
                monthlyBreakdown = sortedMonths
            )
        }.sortedByDescending { it.totalRevenue }

        // filteredBills keeps the raw bills that the figures were built from.
        _uiState.update {
            it.copy(
                yearlyStats = finalYearlyList,
                totalRevenue = totalRevenue,
                monthlyRevenue = monthlyRevenue,
                filteredBills = bills
            )
        }
    }
}
