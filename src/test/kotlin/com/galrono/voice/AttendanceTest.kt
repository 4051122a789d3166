/*
 * Checks attendance end to end. An owner marks days, adds a deduction, sets auto attendance and
 * reads payroll on screen, and the test compares the stored workspace_attendance and
 * workspace_settings documents with what was shown. Other tests call the pay and count functions
 * and AttendanceViewModel directly to pin the pay formula, who may mark whom, and that a cleared
 * view model stops listening. The screen tests seed store a1 with one staff member, s1, on a 30000
 * monthly salary, so a present day is worth 1000.
 */
package com.galrono.voice

import android.app.Application
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.galrono.voice.models.AppUser
import com.galrono.voice.models.AttendanceRecord
import com.galrono.voice.ui.screens.admin.formatDisplayDate
import com.galrono.voice.viewmodels.AttendanceViewModel
import com.galrono.voice.viewmodels.absentCount
import com.galrono.voice.viewmodels.calculateStaffEarnings
import com.galrono.voice.viewmodels.calculateTotalPayable
import com.galrono.voice.viewmodels.halfDayCount
import com.galrono.voice.viewmodels.presentCount
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking

/** 320dp wide: wider, a text field in a dialog never lets Robolectric idle (robolectric#8460). */
@Config(qualifiers = "w320dp-h891dp-xxhdpi")
class AttendanceTest : AppTest() {

    /**
     * Uses the same yyyy-MM-dd form as the attendance ids, which the tests build as a1_s1_
     * followed by this string.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

    /**
     * Every tap is followed by idle, because dialogs and saved records only appear after the
     * looper and Firestore callbacks have run.
     */
    private fun tap(node: SemanticsNodeInteraction) { node.performClick(); idle() }
    private fun tap(text: String) = tap(rule.onNodeWithText(text))

    private fun seedStoreWithStaff() {
        seedPaidAdmin("a1", "owner@shop.in")
        // The staff row is linked to the owner through storeId. monthlySalary is a Double, which
        // payroll divides by 30.
        firestore.collection("users").document("s1").set(
            mapOf("uid" to "s1", "email" to "ravi@shop.in", "role" to "staff", "storeId" to "a1", "nickname" to "Ravi", "monthlySalary" to 30000.0, "status" to "active")
        )
    }

    /**
     * Keeps the yyyy-MM- prefix of today and pads the day, so day 3 gives this month's 03.
     */
    private fun monthDay(day: Int) = today.take(8) + "%02d".format(day)

    /** The counts row: Present, Half Day, Absent and Staff with their figures. */
    private fun counts() = texts().let { t -> t.subList(t.indexOf("Present"), t.indexOf("Staff") + 2) }

    private fun pickDate(date: String) {
        tap("DATE")
        // The date picker names each day button by its full date in US English, so the yyyy-MM-dd
        // string is parsed and reformatted to find that button.
        tap(SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.US).format(SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date)!!))
        tap("SELECT")
    }

    /**
     * Matches only the clickable status button, not the same word shown as a label on the staff
     * row.
     */
    private fun mark(status: String) = tap(rule.onNode(hasText(status) and hasClickAction()))

    /**
     * Reads every record in the collection across stores, so assertions see everything that was
     * written.
     */
    private fun records() = firestore.collection("workspace_attendance").get().result.toObjects(AttendanceRecord::class.java)

    private fun staff() = firestore.collection("users").whereEqualTo("role", "staff").get().result.toObjects(AppUser::class.java)

    @Test fun adminMarksTheDaysAndDeductsAndTheCountsAndPayrollFollow() {
        seedStoreWithStaff()
        signIn("a1", "owner@shop.in")
        // For an owner, the bar's first button opens attendance.
        bar()[0].performClick()
        idle()
        assertTrue(texts().containsAll(listOf("Mark the day's attendance, deductions and advances.", "Ravi", "Not marked")))
        assertEquals(listOf("Present", "0", "Half Day", "0", "Absent", "0", "Staff", "1"), counts())

        // Today Present with a 500 advance; two other days of the month Half Day and Absent
        mark("Present")
        tap(rule.onNodeWithContentDescription("Add deduction"))
        rule.onNodeWithText("Amount (₹)").performTextInput("500")
        rule.onNodeWithText("Reason (Item/Cash)").performTextInput("advance")
        tap("SAVE")
        assertEquals(listOf("Present", "1", "Half Day", "0", "Absent", "0", "Staff", "1"), counts())
        assertTrue(texts().containsAll(listOf("-₹500", "Reason: advance")))
        // Takes the first three days of the month, drops today and destructures the first two
        // remaining. If today is the 2nd, the two days are the 1st and the 3rd.
        val (halfDay, absent) = (1..3).map { monthDay(it) }.filter { it != today }
        pickDate(halfDay)
        assertTrue("Not marked" in texts())
        mark("Half Day")
        // The counts follow the picked date, so today's Present no longer shows here.
        assertEquals(listOf("Present", "0", "Half Day", "1", "Absent", "0", "Staff", "1"), counts())
        pickDate(absent)
        mark("Absent")
        assertEquals(listOf("Present", "0", "Half Day", "0", "Absent", "1", "Staff", "1"), counts())
        // Record ids join store, staff and date with underscores, one record per person per day.
        // The 500 deduction is kept on today's record.
        assertEquals(
            setOf(Triple(today, "Present", 500.0), Triple(halfDay, "Half Day", 0.0), Triple(absent, "Absent", 0.0)),
            records().map { assertEquals("a1_s1_${it.date}", it.id); Triple(it.date, it.status, it.deductionAmount) }.toSet()
        )

        // Auto attendance: off, with Monday off too
        tap("AUTO ATTENDANCE")
        // The dialog's only switch turns auto attendance off. Mon joins Sunday, which is already
        // an off day, and the cutoff keeps 10:00 AM.
        tap(rule.onNode(isToggleable()))
        tap("Mon")
        tap("SAVE")
        assertEquals(mapOf("isAutoAttendanceEnabled" to false, "cutoffTime" to "10:00 AM", "weeklyOffDays" to listOf("Sunday", "Monday")), doc("workspace_settings/a1"))
        assertTrue("Off • Cutoff 10:00 AM • Off: Sun, Mon" in texts())

        // The month's payroll: 1000 a day, 500 the half day, less the 500 advance
        tap("PAYROLL")
        // Present 1000 plus Half Day 500 plus Absent 0, less the 500 deduction, gives 1000 + 500 -
        // 500 = 1000.
        val pay = calculateStaffEarnings(staff(), records())["s1"]
        assertEquals(1000.0, pay!!, 0.001)
        val t = texts()
        // The card's figures start two texts after the name, so the slice begins there and takes
        // ten.
        assertEquals(listOf("1", "PRESENT", "1", "ABSENT", "1", "HALF DAY", "₹500", "DEDUCTIONS", "NET SALARY", "₹1000"), t.subList(t.indexOf("Ravi") + 2, t.indexOf("Ravi") + 12))
        assertEquals(listOf("Total Payable", "₹1000"), t.subList(t.indexOf("Total Payable"), t.indexOf("Total Payable") + 2))
    }

    /** The payroll card of the one staff member: days, deductions and net salary. */
    private fun card() = texts().let { t -> t.subList(t.indexOf("Ravi") + 2, t.indexOf("Ravi") + 12) }

    @Test fun payrollShowsTheMonthAndItsDatesAndUpdatesAndDeletesADeduction() {
        seedStoreWithStaff()
        // Calendar.add moves the year back when the month is January, so earlier is always the
        // previous month.
        val lastMonth = Calendar.getInstance().apply { add(Calendar.MONTH, -1) }
        val earlier = SimpleDateFormat("yyyy-MM", Locale.getDefault()).format(lastMonth.time)
        for ((date, status, deduction) in listOf(
            Triple(monthDay(1), "Present", 500.0), Triple(monthDay(2), "Half Day", 0.0), Triple(monthDay(3), "Absent", 0.0),
            Triple("$earlier-10", "Present", 0.0), Triple("$earlier-11", "Present", 0.0)
        )) {
            // The ids follow the store_staff_date form, so later edits from the screen land on
            // these same records.
            firestore.collection("workspace_attendance").document("a1_s1_$date").set(mapOf(
                "id" to "a1_s1_$date", "staffId" to "s1", "storeId" to "a1", "date" to date, "status" to status,
                "deductionAmount" to deduction, "deductionReason" to if (deduction > 0) "advance" else ""
            ))
        }
        signIn("a1", "owner@shop.in")
        bar()[0].performClick()
        idle()
        tap("PAYROLL")
        assertTrue(SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(Date()) in texts())
        // Only this month counts: the two records from the earlier month are left out, giving 1000
        // + 500 - 500 = 1000.
        assertEquals(listOf("1", "PRESENT", "1", "ABSENT", "1", "HALF DAY", "₹500", "DEDUCTIONS", "NET SALARY", "₹1000"), card())

        tap("HALF DAY")
        assertTrue(texts().containsAll(listOf("Ravi - Half Day Dates", formatDisplayDate(monthDay(2)), "Half Day")))
        tap("CLOSE")

        // A deduction is edited from its date in the deduction list, then deleted; the day stays Present
        tap("DEDUCTIONS")
        assertTrue(texts().containsAll(listOf("Ravi - Deductions", formatDisplayDate(monthDay(1)), "Reason: advance", "-₹500")))
        tap("Reason: advance")
        // The edit dialog's amount field holds 500. Replacing it with 200 raises the net to 1000 +
        // 500 - 200 = 1300.
        rule.onNodeWithText("500").performTextReplacement("200")
        tap("UPDATE")
        val first = "workspace_attendance/a1_s1_${monthDay(1)}"
        // Updating the deduction leaves the day's status and reason as they were.
        assertEquals(listOf("Present", 200.0, "advance"), listOf("status", "deductionAmount", "deductionReason").map { doc(first)!![it] })
        assertEquals(listOf("₹200", "DEDUCTIONS", "NET SALARY", "₹1300"), card().takeLast(4))
        tap("DEDUCTIONS")
        tap("Reason: advance")
        tap("DELETE")
        // Deleting sets the amount to 0 and the reason to empty but keeps the record and its
        // Present status, so the net becomes 1500.
        assertEquals(listOf("Present", 0.0, ""), listOf("status", "deductionAmount", "deductionReason").map { doc(first)!![it] })
        assertEquals(listOf("₹0", "DEDUCTIONS", "NET SALARY", "₹1500"), card().takeLast(4))

        tap(rule.onNodeWithContentDescription("Previous month"))
        assertTrue(SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(lastMonth.time) in texts())
        // The previous month has only its two Present days: 2 × 1000 = 2000, with no deductions.
        assertEquals(listOf("2", "PRESENT", "0", "ABSENT", "0", "HALF DAY", "₹0", "DEDUCTIONS", "NET SALARY", "₹2000"), card())
    }

    /** monthlySalary / 30 a present day, half that a half day, less deductions, floored at 0 per person. */
    @Test fun payFormula() {
        // s3 has no salary, so its days earn nothing.
        val staff = listOf(AppUser(uid = "s1", monthlySalary = 30000.0), AppUser(uid = "s2", monthlySalary = 15000.0), AppUser(uid = "s3"))
        val records = listOf(
            AttendanceRecord(staffId = "s1", status = "Present", deductionAmount = 300.0), AttendanceRecord(staffId = "s1", status = "Half Day"),
            AttendanceRecord(staffId = "s1", status = "Absent"), AttendanceRecord(staffId = "s2", status = "Half Day", deductionAmount = 1000.0),
            AttendanceRecord(staffId = "s3", status = "Present"), AttendanceRecord(staffId = "gone", status = "Present")
        )
        // s1 gets 1000 - 300 + 500 = 1200. For s2, 250 - 1000 is floored to 0. The record for gone
        // belongs to no listed staff member and is dropped.
        assertEquals(mapOf("s1" to 1200.0, "s2" to 0.0, "s3" to 0.0), calculateStaffEarnings(staff, records))
        assertEquals(1200.0, calculateTotalPayable(staff, records), 0.001)
    }

    /** The day's counts take only listed staff's records; staff may mark only themselves and only today. */
    @Test fun countsAndStaffMarkOnlyThemselvesToday() = runBlocking {
        seedStoreWithStaff()
        val app = ApplicationProvider.getApplicationContext<Application>()
        val staff = listOf(AppUser(uid = "s1"), AppUser(uid = "s2"), AppUser(uid = "s3"))
        // Pairs each status with an id. The lowercase half day still counts as Half Day, and the
        // record for gone is ignored.
        val day = listOf("Present", "half day", "Absent", "Present").zip(listOf("s1", "s2", "s3", "gone")) { status, id -> AttendanceRecord(staffId = id, status = status) }
        with(AttendanceViewModel(app)) {
            assertEquals(listOf(1, 1, 1), listOf(presentCount(staff, day), halfDayCount(staff, day), absentCount(staff, day)))
            // With only s1 listed, only its Present is counted.
            assertEquals(listOf(1, 0, 0), listOf(presentCount(staff.take(1), day), halfDayCount(staff.take(1), day), absentCount(staff.take(1), day)))
        }

        // Signs in without a screen, so an AttendanceViewModel built afterwards sees this user.
        fun signInAs(uid: String) { FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(idToken(uid, "$uid@shop.in"), null)); idle() }
        signInAs("s1")
        val asStaff = AttendanceViewModel(app)
        idle()
        asStaff.markAttendance("s2", "Present")
        // Picks a day of this month that is never today: the 2nd when today is the 1st, else the
        // 1st. Neither this call nor the one for s2 may write anything.
        asStaff.markAttendance("s1", "Present", date = monthDay(if (today.endsWith("-01")) 2 else 1))
        idle()
        assertTrue(records().isEmpty())
        // With no date given, today is used, and a staff member may mark themselves for today. The
        // record takes store a1 from the staff profile.
        asStaff.markAttendance("s1", "Half Day")
        idle()
        assertEquals(listOf(Triple("a1_s1_$today", "a1", "Half Day")), records().map { Triple(it.id, it.storeId, it.status) })

        signInAs("a1")
        // The owner may mark any staff member on any date, however far back.
        AttendanceViewModel(app).markAttendance("s2", "Absent", date = "2020-01-05")
        idle()
        assertEquals("Absent", doc("workspace_attendance/a1_s2_2020-01-05")!!["status"])
    }

    /** A closed attendance screen's view model stops following the month's sales. */
    @Test fun clearedViewModelStopsFollowingTheMonthsSales() {
        seedStoreWithStaff()
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(idToken("a1", "owner@shop.in"), null))
        idle()
        // A private ViewModelStore lets the test clear the view model as a closing screen would,
        // which calls onCleared.
        val store = ViewModelStore()
        val app = ApplicationProvider.getApplicationContext<Application>()
        val attendance = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[AttendanceViewModel::class.java]
        idle()
        store.clear()
        // Snapshot taken after clearing: the analytics document written next for today would
        // change monthly sales if the listener were still attached.
        val shown = attendance.monthlySales.value
        firestore.collection("users").document("a1").collection("analytics").document(today).set(mapOf("totalRevenue" to 100.0, "totalBills" to 1L))
        idle()
        assertEquals(shown, attendance.monthlySales.value)
    }
}
