/*
 * Backs the attendance and payroll screens with Firestore data for one store. On creation it reads
 * the user's profile, picks the store id, and registers snapshot listeners whose callbacks write
 * into private MutableStateFlows that are exposed read-only. Derived flows (totals, per-staff
 * earnings, daily counts) combine those base flows through stateIn, so they recompute whenever
 * staff, attendance or payroll lists change. Each listener field holds at most one registration,
 * each method that registers one removes the old one first, and onCleared removes them all. Writes
 * go to the repository in coroutines; only settings are also updated locally, so other screen
 * state changes through the listeners.
 */
package com.galrono.voice.viewmodels

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galrono.voice.models.AppUser
import com.galrono.voice.models.AttendanceRecord
import com.galrono.voice.models.AttendanceSettings
import com.galrono.voice.models.FinalBill
import com.galrono.voice.models.PayrollSummary
import com.galrono.voice.repository.FirebaseRepository
import com.google.firebase.firestore.ListenerRegistration
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AttendanceViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = FirebaseRepository()
    /**
     * Only the "store_id" key is read here, and only for the initial store id before loadBaseData
     * resolves the real one.
     */
    private val prefs = application.getSharedPreferences("galrono_settings", Context.MODE_PRIVATE)
    /**
     * Failures in coroutines launched with this handler are logged and otherwise swallowed, so
     * callers see no error.
     */
    private val exceptionHandler = AttendanceErrorHandler(CoroutineExceptionHandler, this)

    // Listeners
    private var attendanceListener: ListenerRegistration? = null
    /**
     * Each registration field is removed and replaced by the method that owns it, so at most one
     * live listener exists per kind.
     */
    private var staffListener: ListenerRegistration? = null
    private var monthlyAttendanceListener: ListenerRegistration? = null
    private var payrollListener: ListenerRegistration? = null
    private var settingsListener: ListenerRegistration? = null
    private var breakdownListener: ListenerRegistration? = null
    private var monthlySalesListener: ListenerRegistration? = null

    // State Flows
    private val _storeId = MutableStateFlow(prefs.getString("store_id", "MAIN_STORE") ?: "MAIN_STORE")
    
    /**
     * Holds the records for the selected date only, filled by observeAttendanceForDate and emptied
     * by selectDate when the date changes.
     */
    private val _attendanceRecords = MutableStateFlow<List<AttendanceRecord>>(emptyList())
    val attendanceRecords: StateFlow<List<AttendanceRecord>> = _attendanceRecords.asStateFlow()
    
    /**
     * Records for the whole report month; feeds totalPayable and staffEarnings, and markAttendance
     * falls back to it when looking up an existing record.
     */
    private val _monthlyAttendance = MutableStateFlow<List<AttendanceRecord>>(emptyList())
    val monthlyAttendance: StateFlow<List<AttendanceRecord>> = _monthlyAttendance.asStateFlow()
    
    private val _staffMembers = MutableStateFlow<List<AppUser>>(emptyList())
    val staffMembers: StateFlow<List<AppUser>> = _staffMembers.asStateFlow()
    
    /**
     * For staff users it holds only their own payroll rows, filtered in observeMonthlyData.
     */
    private val _payrollSummary = MutableStateFlow<List<PayrollSummary>>(emptyList())
    val payrollSummary: StateFlow<List<PayrollSummary>> = _payrollSummary.asStateFlow()

    /**
     * Internal rather than private, so other code in the module can also set the loading flag.
     */
    internal val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Formatted with Locale.US as "yyyy-MM-dd", the same form used as the record date and as the
     * sales map key.
     */
    private val _selectedDate = MutableStateFlow(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()))
    val selectedDate: StateFlow<String> = _selectedDate.asStateFlow()

    private val _reportMonth = MutableStateFlow(SimpleDateFormat("yyyy-MM", Locale.US).format(Date()))
    val reportMonth: StateFlow<String> = _reportMonth.asStateFlow()

    private val _settings = MutableStateFlow(AttendanceSettings())
    val settings: StateFlow<AttendanceSettings> = _settings.asStateFlow()

    // Derived State
    val totalPayable: StateFlow<Double> = combine(_staffMembers, _monthlyAttendance) { staff, attendance ->
        calculateTotalPayable(staff, attendance)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0.0)

    /**
     * Recomputed from the staff list and the month's attendance whenever either emits;
     * WhileSubscribed(5000) keeps the upstream running for five seconds after the last collector
     * leaves.
     */
    val staffEarnings: StateFlow<Map<String, Double>> = combine(_staffMembers, _monthlyAttendance) { staff, attendance ->
        calculateStaffEarnings(staff, attendance)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())
    
    /**
     * Only payroll rows with status Paid count as paid.
     */
    val paidAmount: StateFlow<Double> = PaidPayrollTotalFlow(_payrollSummary).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0.0)

    /**
     * Chains two derived flows, so it updates after either totalPayable or paidAmount emits a new
     * value.
     */
    val pendingAmount: StateFlow<Double> = combine(totalPayable, paidAmount) { total, paid ->
        pendingAmount(total, paid)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0.0)

    /**
     * Counts the selected date's records of listed staff by status.
     */
    val presentCount: StateFlow<Int> = combine(_staffMembers, _attendanceRecords) { staff, records ->
        presentCount(staff, records)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    val halfDayCount: StateFlow<Int> = combine(_staffMembers, _attendanceRecords) { staff, records ->
        halfDayCount(staff, records)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    /**
     * Only records marked Absent count; a staff member with no record for the date is counted by
     * none of the three totals.
     */
    val absentCount: StateFlow<Int> = combine(_staffMembers, _attendanceRecords) { staff, records ->
        absentCount(staff, records)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    val totalStaffCount: StateFlow<Int> = SizeMappingFlow(_staffMembers)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    /**
     * transactions is filled from the same bill count as bills, and staffBreakdown maps staff id
     * to the sum of that day's bill totals.
     */
    data class DailySalesData(val amount: Double, val bills: Int, val transactions: Int, val staffBreakdown: Map<String, Double> = emptyMap())
    /**
     * Keyed by analytics document id, which is the "yyyy-MM-dd" date string.
     */
    private val _monthlySales = MutableStateFlow<Map<String, DailySalesData>>(emptyMap())
    val monthlySales: StateFlow<Map<String, DailySalesData>> = _monthlySales.asStateFlow()

    init {
        loadBaseData()
    }

    /**
     * Runs once from init; every listener for the session is registered from here or from
     * coroutines it launches.
     */
    private fun loadBaseData() {
        viewModelScope.launch(exceptionHandler) {
            // The flag is cleared at the end of this coroutine, once listeners are registered and
            // the sales coroutine is launched, not when their first snapshots arrive.
            _isLoading.value = true
            
            val currentUser = repository.currentUser
            val uid = currentUser?.uid ?: ""
            val profile = repository.getUserProfile()?.toObject(AppUser::class.java)
            
            // Store id choice: a staff profile with storeId "S1" uses "S1"; a staff profile with
            // an empty storeId, or any non-staff or missing profile, uses the signed-in uid (empty
            // string if no one is signed in).
            val resolvedStoreId = if (profile?.role == "staff") {
                profile.storeId.takeIf { it.isNotEmpty() } ?: uid
            } else {
                uid
            }
            _storeId.value = resolvedStoreId

            // 1. Listen for Settings (Real-time)
            settingsListener?.remove()
            // Listener errors are ignored and a missing or unconvertible snapshot leaves the
            // current settings in place.
            settingsListener = repository.firestore
                .collection("workspace_settings")
                .document(resolvedStoreId)
                .addSnapshotListener { snapshot, _ ->
                    snapshot?.toObject(AttendanceSettings::class.java)?.let { _settings.value = it }
                }

            // 2. Load Staff Members
            staffListener?.remove()
            staffListener = repository.getStaffMembers(resolvedStoreId).addSnapshotListener { snapshot, _ ->
                val list = snapshot?.toObjects(AppUser::class.java) ?: emptyList()
                // A staff user sees only their own entry in the staff list, so counts and earnings
                // are computed for that one person.
                _staffMembers.value = if (profile?.role == "staff") list.filter { it.uid == uid } else list
            }

            // 3. Initial Data Fetches
            launch { observeReportMonth(resolvedStoreId, profile, uid) }
            launch { observeSelectedDate(resolvedStoreId) }
            
            val currentMonth = SimpleDateFormat("yyyy-MM", Locale.US).format(Date())
            // Sales always start on the current calendar month; changing reportMonth does not call
            // this again.
            fetchMonthlySales(resolvedStoreId, currentMonth)
            
            _isLoading.value = false
        }
    }

    /**
     * Both listeners are replaced on every call, so only the latest store and month are observed.
     * On a listener error the previous list is kept rather than cleared.
     */
    internal fun observeMonthlyData(storeId: String, monthPrefix: String, isStaff: Boolean, currentUid: String?) {
        monthlyAttendanceListener?.remove()
        monthlyAttendanceListener = repository.getAttendanceForMonth(storeId, monthPrefix)
            .addSnapshotListener { snapshot, error ->
                if (error != null) return@addSnapshotListener
                _monthlyAttendance.value = snapshot?.toObjects(AttendanceRecord::class.java) ?: emptyList()
            }

        payrollListener?.remove()
        payrollListener = repository.getPayrollRecords(storeId, monthPrefix)
            .addSnapshotListener { snapshot, error ->
                if (error != null) return@addSnapshotListener
                val list = snapshot?.toObjects(PayrollSummary::class.java) ?: emptyList()
                // Only payroll is filtered by uid here; the month's attendance list is kept whole.
                _payrollSummary.value = if (isStaff) list.filter { it.staffId == currentUid } else list
            }
    }

    fun setReportMonth(calendar: java.util.Calendar) {
        val newMonth = SimpleDateFormat("yyyy-MM", Locale.US).format(calendar.time)
        // Setting the same month is a no-op; on a change the old month's attendance is cleared so
        // totals do not mix months while the new data loads, though payroll rows stay until their
        // listener fires.
        if (_reportMonth.value != newMonth) {
            _monthlyAttendance.value = emptyList() // Reset old month
            _reportMonth.value = newMonth
        }
    }

    internal fun observeAttendanceForDate(date: String) {
        attendanceListener?.remove()
        // Reads the store id at call time, so a call made before loadBaseData resolves it queries
        // the preference or default id.
        attendanceListener = repository.getAttendanceForDate(_storeId.value, date)
            .addSnapshotListener { value, _ ->
                _attendanceRecords.value = value?.toObjects(AttendanceRecord::class.java) ?: emptyList()
            }
    }

    fun selectDate(date: String) {
        // Same pattern as setReportMonth: an unchanged date does nothing, a new date clears the
        // stale list first.
        if (_selectedDate.value != date) {
            _attendanceRecords.value = emptyList() // Reset old date
            _selectedDate.value = date
        }
    }

    private fun fetchMonthlySales(storeId: String, monthPrefix: String) {
        viewModelScope.launch(exceptionHandler) {
             // Document ids are compared as strings, so for a prefix P the range "P-01" to "P-31"
             // covers every day of that month, including months shorter than 31 days.
             val query = repository.firestore
                 .collection("users").document(storeId).collection("analytics")
                 .orderBy(com.google.firebase.firestore.FieldPath.documentId())
                 .startAt("$monthPrefix-01")
                 .endAt("$monthPrefix-31")

             monthlySalesListener?.remove()
             monthlySalesListener = query.addSnapshotListener { snapshot, _ ->
                 val salesMap = mutableMapOf<String, DailySalesData>()
                 // The map is rebuilt from scratch on each snapshot; a missing totalRevenue or
                 // totalBills field counts as 0.
                 snapshot?.documents?.forEach { doc ->
                     val date = doc.id
                     val amount = doc.getDouble("totalRevenue") ?: 0.0
                     val bills = doc.getLong("totalBills")?.toInt() ?: 0
                     salesMap[date] = DailySalesData(amount, bills, bills) // transactions ~ bills
                 }
                 
                 // Also fetch breakdown for the *currently selected* date immediately
                 fetchStaffBreakdownForDate(storeId, _selectedDate.value)
                 
                 // This replaces the whole map, dropping any staffBreakdown already stored; the
                 // breakdown listener registered just above supplies it again when its snapshot
                 // arrives.
                 _monthlySales.value = salesMap.toMap()
             }
        }
    }

    /**
     * Removes the previous breakdown listener first, so after an unparseable date (null parse or
     * thrown exception) no breakdown listener remains.
     */
    internal fun fetchStaffBreakdownForDate(storeId: String, date: String) {
        breakdownListener?.remove()
        try {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val parsedDate = sdf.parse(date) ?: return
            
            // Create range for the specific day
            val calendar = java.util.Calendar.getInstance()
            // The day bounds use the device's default time zone, from 00:00:00 to 23:59:59 of the
            // parsed date.
            calendar.time = parsedDate
            calendar.set(java.util.Calendar.HOUR_OF_DAY, 0)
            calendar.set(java.util.Calendar.MINUTE, 0)
            calendar.set(java.util.Calendar.SECOND, 0)
            val start = com.google.firebase.Timestamp(calendar.time)
            calendar.set(java.util.Calendar.HOUR_OF_DAY, 23)
            calendar.set(java.util.Calendar.MINUTE, 59)
            calendar.set(java.util.Calendar.SECOND, 59)
            val end = com.google.firebase.Timestamp(calendar.time)

            breakdownListener = repository.firestore
                .collection("bills")
                .whereEqualTo("storeId", storeId)
                .whereGreaterThanOrEqualTo("timestamp", start)
                .whereLessThanOrEqualTo("timestamp", end)
                .addSnapshotListener { snapshot, error ->
                    if (error != null) {
                        android.util.Log.e("ATTENDANCE_VM", "Breakdown listener failed", error)
                        return@addSnapshotListener
                    }
                    
                    // A null snapshot without an error leaves the sales map unchanged.
                    if (snapshot != null) {
                        val breakdown = mutableMapOf<String, Double>()
                        snapshot.toObjects(FinalBill::class.java).forEach { bill ->
                            if (bill.staffId.isNotEmpty()) {
                                // Sums grand totals per staff id; for example two bills of 120.0
                                // and 80.0 by the same staff member give 200.0, and bills with an
                                // empty staffId are skipped.
                                breakdown[bill.staffId] = (breakdown[bill.staffId] ?: 0.0) + bill.grandTotal
                            }
                        }
                        
                        val currentMap = _monthlySales.value.toMutableMap()
                        // If the date has no analytics entry yet, a zero entry is created just to
                        // hold the breakdown.
                        val current = currentMap[date] ?: DailySalesData(0.0, 0, 0)
                        currentMap[date] = current.copy(staffBreakdown = breakdown)
                        _monthlySales.value = currentMap
                    }
                }
        } catch (e: Exception) {
            android.util.Log.e("ATTENDANCE_VM", "Failed to setup breakdown listener", e)
        }
    }

    /**
     * The profile is fetched again on each call, and for staff the restrictions below end the
     * coroutine silently with no write.
     */
    fun markAttendance(staffId: String, status: String, deduction: Double? = null, reason: String? = null, date: String? = null) {
        viewModelScope.launch(exceptionHandler) {
            val user = repository.getUserProfile()?.toObject(AppUser::class.java)
            val todaySystemDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            val targetDate = date ?: _selectedDate.value

            if (user?.role == "staff") {
                // RESTRICTION 1: Staff can ONLY mark their OWN attendance
                if (staffId != user.uid) return@launch
                // RESTRICTION 2: Staff can ONLY mark Today's attendance
                if (targetDate != todaySystemDate) return@launch
            }

            // Resolve defaults: try to find existing record to persist deduction/reason if not provided
            val existingRecord = _attendanceRecords.value.find { it.staffId == staffId && it.date == targetDate }
                ?: _monthlyAttendance.value.find { it.staffId == staffId && it.date == targetDate }

            // An explicit argument wins, then the existing record's value, then 0.0; so marking a
            // status again without a deduction keeps, say, a stored 50.0.
            val finalDeduction = deduction ?: existingRecord?.deductionAmount ?: 0.0
            val finalReason = reason ?: existingRecord?.deductionReason ?: ""

            // Uses the current resolved store id; the updated record reaches the lists only
            // through the listeners.
            repository.markAttendanceManual(
                staffId, 
                _storeId.value, 
                targetDate, 
                status, 
                finalDeduction,
                finalReason
            )
        }
    }

    /**
     * The attendance row's mark: stores the chosen status for the selected date as a manual
     * record (markedBy "manual"), replacing one a voice bill marked automatically and keeping any
     * deduction already on it. The staff restrictions of markAttendance apply.
     */
    fun markPermanentAttendance(staffId: String, status: String) = markAttendance(staffId, status)

    fun deleteAttendanceRecord(id: String) {
        viewModelScope.launch(exceptionHandler) {
            repository.deleteAttendanceRecord(id)
        }
    }

    /**
     * The local value is set before the write so the screen updates at once; the settings listener
     * later delivers the stored document.
     */
    fun updateSettings(newSettings: AttendanceSettings) {
        viewModelScope.launch(exceptionHandler) {
            _settings.value = newSettings
            // Only these three fields are sent; any other field of AttendanceSettings changes only
            // in the local copy.
            val updates = mapOf(
                "isAutoAttendanceEnabled" to newSettings.isAutoAttendanceEnabled,
                "cutoffTime" to newSettings.cutoffTime,
                "weeklyOffDays" to newSettings.weeklyOffDays
            )
            repository.updateAttendanceSettings(_storeId.value, updates)
        }
    }

    /**
     * All seven registrations are removed here; coroutines in viewModelScope are cancelled by the
     * ViewModel framework itself.
     */
    override fun onCleared() {
        super.onCleared()
        attendanceListener?.remove()
        staffListener?.remove()
        monthlyAttendanceListener?.remove()
        payrollListener?.remove()
        settingsListener?.remove()
        breakdownListener?.remove()
        monthlySalesListener?.remove()
    }
}
