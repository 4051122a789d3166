/*
 * Drives the shop's reporting end to end under Robolectric. Some tests ring up bills through the
 * real billing and payment screens, then read the Reports dashboard, bill history and item
 * analytics screens. Others save bills directly through FirebaseRepository and check the view
 * models' state. Helpers find screens by their visible text, check that texts appear as a
 * back-to-back run or in order, and read exported CSV files back from the app's Documents folder.
 * Tests that change the default time zone or locale restore it in finally, so later tests see the
 * usual settings.
 */
package com.galrono.voice

import android.os.Environment
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.galrono.voice.models.BillItem
import com.galrono.voice.models.FinalBill
import com.galrono.voice.repository.FirebaseRepository
import com.galrono.voice.viewmodels.AdminDashboardViewModel
import com.galrono.voice.viewmodels.ItemMonthlyStats
import com.galrono.voice.viewmodels.ItemSalesAnalyticsViewModel
import com.galrono.voice.viewmodels.VoiceBillingViewModel
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Jobs 7 (dashboard), 8 (bill history) and 9 (item sales analytics), and the rules under them. */
class AnalyticsTest : AppTest() {
    /**
     * Declared as a getter rather than a stored value, so each read returns the application of the
     * test that is running.
     */
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    /** FileProvider keeps the folders it shares in a static cache; Robolectric gives each test new ones. */
    @Before fun forgetSharedFolders() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Signs in a paid shop owner and sells three bills through invoice and payment, as at the counter. */
    private fun shopWithThreeBills() {
        seedPaidAdmin("u1", "owner@shop.in")
        signIn("u1", "owner@shop.in")
        // The three bills come to 2 × 50 = 100 in Cash, 4 × 30 + 1 × 50 = 170 by UPI, and 1 × 40 =
        // 40 by Card, 310 in all. The screen tests' figures all follow from these.
        checkout("Asha", "9876500001", "Cash", "2|kg|rice" to 50.0)
        checkout("Kiran Rao", "9876500002", "UPI", "4|L|milk" to 30.0, "1|kg|rice" to 50.0)
        checkout("Meena", "9876500003", "Card", "1|pc|bread" to 40.0)
    }

    /** Items enter the bill as the custom-price row adds them ("qty|unit|name" at a price). */
    private fun checkout(customer: String, phone: String, method: String, vararg items: Pair<String, Double>) {
        // ViewModelProvider(activity) returns the activity's own VoiceBillingViewModel, so the
        // items added here are the ones the SAVE step then saves.
        scenario!!.onActivity { activity ->
            val billing = ViewModelProvider(activity)[VoiceBillingViewModel::class.java]
            items.forEach { (key, price) -> billing.addCustomPrice(key, price, false) }
        }
        idle()
        // The steps run in order: save the bill, scroll to the close button, fill in the customer,
        // pick the payment method by its label, and confirm. The method argument must equal the
        // option's visible text.
        rule.onNodeWithText("SAVE").performClick()
        idle()
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Record sale & close bill"))
        rule.onNodeWithText("Record sale & close bill").performClick()
        idle()
        rule.onNodeWithText("Customer Name").performTextInput(customer)
        rule.onNodeWithText("Phone").performTextInput(phone)
        rule.onNodeWithText(method).performClick()
        rule.onNodeWithText("CONFIRM PAYMENT").performClick()
        idle()
    }

    /** The bottom bar's icons carry no labels: Reports is the one left of Settings. */
    private fun openReports() {
        // Only clickable buttons whose top lies below 85% of the root height count as bar icons.
        // Sorted left to right, Settings is last and Reports second last, so in a bar of five the
        // Reports icon is at index 3.
        val bottom = rule.onAllNodes(isRoot()).fetchSemanticsNodes()[0].boundsInRoot.bottom * 0.85f
        val button = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)
        val bar = rule.onAllNodes(button and hasClickAction()).fetchSemanticsNodes()
            .filter { it.boundsInRoot.top > bottom }.sortedBy { it.boundsInRoot.left }
        val reports = bar[bar.size - 2].id
        // Matched by semantics id, since the icon has no text or description to match.
        rule.onNode(SemanticsMatcher("Reports icon") { it.id == reports }).performClick()
        idle()
    }

    private fun scrollTo(text: String) {
        // onNode expects exactly one scrollable node on screen, and the text must lie inside it.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        idle()
    }

    /** The texts run, one after another, somewhere on the screen. */
    private fun assertShows(vararg run: String) {
        val shown = texts()
        // indexOfSubList needs the texts back to back. ["A","B"] passes on [x,"A","B"] but fails
        // on ["A",x,"B"].
        assertTrue("${run.toList()} in $shown", java.util.Collections.indexOfSubList(shown, run.toList()) >= 0)
    }

    private fun assertInOrder(vararg run: String) {
        val shown = texts()
        // Uses each text's first occurrence. Every text must be found and their positions must not
        // decrease, but other texts may sit between them.
        val at = run.map { shown.indexOf(it) }
        assertTrue("${run.toList()} in $shown", at.none { it < 0 } && at == at.sorted())
    }

    /**
     * Formats in the default locale. The export file names must carry this same date form for
     * exported() to find them.
     */
    private fun day(millis: Long = System.currentTimeMillis()) = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date(millis))

    /** The report file's rows, and the viewer it was handed to. */
    private fun exported(name: String): List<String> {
        // The export must have started a viewer for text/csv. The file itself is read by name from
        // the app's external Documents folder.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals("text/csv", opened.type)
        return File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), name).readLines()
    }

    @Test fun dashboardShowsTheDaysAndMonthsSalesAndExportsCsv() {
        shopWithThreeBills()
        openReports()
        assertShows("LIVE REVENUE · TODAY", "₹310")
        // The peak hour is matched by pattern because it depends on when the test runs. A peak of
        // ₹310 means all three sales fell in one hour.
        assertTrue(texts().any { Regex("Peak hour \\d\\d:00 · ₹310").matches(it) })
        assertShows("TODAY'S REVENUE", "₹310", "TOTAL BILLS", "3")
        // Items are ranked by quantity sold, not revenue. Milk (4 sold) comes before Rice (3
        // sold), although Rice earned 150 against 120.
        assertShows("#1", "📦", "Milk", "4 sold", "₹120", "#2", "📦", "Rice", "3 sold", "₹150", "#3", "📦", "Bread", "1 sold", "₹40")

        rule.onNodeWithText("Month").performClick()
        idle()
        val month = SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(Date()).uppercase()
        // The average bill is 310 / 3 = 103.33, shown as ₹103.
        assertShows("MONTHLY OVERVIEW · $month", "₹310", "BILLS", "3", "AVG BILL", "₹103", "MONTHLY REVENUE", "₹310")
        scrollTo("Payment Split")
        // Shares are rounded percentages of 310: 170 is 54.8%, shown as 55; 100 is 32.3%, shown as
        // 32; 40 is 12.9%, shown as 13.
        assertShows("Payment Split", "UPI", "₹170 · 55%", "Cash", "₹100 · 32%", "Card", "₹40 · 13%")
        scrollTo("Recent Transactions")
        // The newest sale is listed first, the reverse of the checkout order.
        assertInOrder("Recent Transactions", "Meena", "Kiran Rao", "Asha")

        // Sales report of today, as CSV
        scrollTo("Month")
        rule.onNodeWithContentDescription("Export Sales Report").performClick()
        idle()
        // Two taps on today's cell make it both the start and the end of the range.
        repeat(2) { rule.onNode(hasText("Today, ", substring = true)).performClick() }
        rule.onNodeWithText("Apply Selection").performClick()
        idle()
        // Item 1 of the dialog's list is the choice whose output exported() checks as CSV.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        idle()
        val rows = exported("Sales_Report_${day()}_${day()}.csv")
        // One header row plus one row per item: 1 + 2 + 1 = 4 item rows.
        assertEquals(5, rows.size)
        // The grand total stands on a bill's first row only
        val kiran = rows.filter { ",Kiran Rao," in it }.map { it.substringAfter(",").substringAfter(",") }
        // Dropping the first two columns (date and invoice) leaves text that does not depend on
        // when the test runs. Of the two-item bill's rows, the one that comes first in the file
        // carries 170.0, and the other leaves that column empty.
        assertEquals(listOf("Kiran Rao,Rice,1,50.00,50.00,UPI,170.0", "Kiran Rao,Milk,4,30.00,120.00,UPI,"), kiran)
    }

    @Test fun billHistoryListsNewestFirstAndSearchesByNameAndInvoice() {
        shopWithThreeBills()
        openReports()
        scrollTo("View All")
        rule.onNodeWithText("View All").performClick()
        idle()
        assertShows("Meena", "Ravi_Stores_INV_10052102")
        // Bills are listed newest first, the same order the dashboard uses for recent
        // transactions.
        assertInOrder("Meena", "Kiran Rao", "Asha")

        val search = rule.onNode(hasSetTextAction())
        // A lowercase start of a name is enough, and the other bills drop out of the list.
        search.performTextInput("kir")
        idle()
        assertShows("Kiran Rao", "Ravi_Stores_INV_10052101")
        assertTrue(texts().none { it == "Asha" || it == "Meena" })
        // The replaced query is a full invoice number, which leaves only its bill.
        search.performTextReplacement("Ravi_Stores_INV_10052100")
        idle()
        assertShows("Asha", "Ravi_Stores_INV_10052100")
        assertTrue(texts().none { it == "Kiran Rao" || it == "Meena" })
        search.performTextReplacement("zzz")
        idle()
        // A query with no match shows the empty state, with the query quoted.
        assertShows("No bills found", "Nothing matches \"zzz\"")

        // Clearing the query brings back the full list, so a bill can be opened from it.
        search.performTextReplacement("")
        idle()
        rule.onNodeWithText("Meena").performClick()
        idle()
        assertShows("BILL DETAILS", "Ravi_Stores_INV_10052102")
        assertShows("📦 Bread", "1 pc × ₹40.00", "₹40.00")
        assertShows("Payment", "Card")
    }

    @Test fun itemAnalyticsShowsEachItemsYearAndMonthAndExportsCsv() {
        shopWithThreeBills()
        openReports()
        rule.onNodeWithText("View Detailed Analytics").performClick()
        idle()
        val month = SimpleDateFormat("MMMM", Locale.getDefault()).format(Date())
        assertShows("Item Sales Analytics")
        // The year-so-far revenue equals the three bills' 310.
        assertShows("₹310")
        // Here items run by revenue (Rice 150, then Milk 120, then Bread 40), unlike the
        // dashboard's ranking by quantity. Each item's single month row equals its total, because
        // every sale falls in the current month.
        assertShows(
            "Rice", "Qty 3", "₹150", month, "Qty 3", "₹150",
            "Milk", "Qty 4", "₹120", month, "Qty 4", "₹120",
            "Bread", "Qty 1", "₹40", month, "Qty 1", "₹40"
        )

        rule.onNodeWithText("Export").performClick()
        idle()
        // The export spans January 1st to today, and those two dates name the file. Only the date
        // part of startOfYear matters to day().
        val startOfYear = Calendar.getInstance().apply { set(Calendar.DAY_OF_YEAR, 1) }.timeInMillis
        val rows = exported("Sales_Report_${day(startOfYear)}_${day()}.csv")
        assertEquals("Date,Invoice ID,Customer,Item Name,Quantity,Unit Price,Total Price,Payment Method,Grand Total", rows[0])
        // Again a header plus four item rows. The single-item card bill carries its grand total,
        // 40.0, on its only row.
        assertEquals(5, rows.size)
        assertTrue(rows.toString(), rows.any { it.contains(",Meena,Bread,1,40.00,40.00,Card,40.0") })
    }

    /** A bill as completeCheckout builds it, saved by the app's saveBill. */
    private fun sell(store: String, customer: String, phone: String, at: Date, method: String, vararg items: BillItem) {
        // Item totals may carry thousands separators: "1,250.00" is summed as 1250.0.
        val total = items.sumOf { it.totalPrice.replace(",", "").toDouble() }
        // For example, customer "A B" at a time in millis ending in 123456 gives the id
        // "AB_123456_0A1B2C".
        val id = "${customer.replace(" ", "")}_${at.time.toString().takeLast(6)}_0A1B2C"
        // The bill id is passed both as given and lowercased. The customer name is also passed
        // lowercased.
        val bill = FinalBill(id, id.lowercase(), store, store, Timestamp(at), items.toList(), total, 0.0, 0.0, total, method, customer, customer.lowercase(), phone, store)
        // The dashboard tests rely on this saveBill also updating the per-day analytics documents
        // they read.
        assertTrue(runBlocking { FirebaseRepository().saveBill(bill) }.isSuccess)
    }

    private fun item(name: String, qty: String, total: String) = BillItem(name = name, qty = qty, totalPrice = total)

    /**
     * The month is 1-based here and shifted to Calendar's 0-based month. Seconds are set to zero.
     */
    private fun at(year: Int, month: Int, day: Int, hour: Int = 12, minute: Int = 0): Date =
        Calendar.getInstance().apply { set(year, month - 1, day, hour, minute, 0) }.time

    private fun signInDirectly(uid: String, email: String) {
        // Signs in with a Google credential built from idToken(uid, email). This skips the login
        // screens, so a view model can be created straight away.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(idToken(uid, email), null))
        idle()
    }

    @Test fun dashboardPutsTodayInHourBucketsAndSumsTheMonthsDays() {
        seedPaidAdmin("u1", "owner@shop.in")
        seedPaidAdmin("u2", "other@shop.in")
        val now = Calendar.getInstance()
        fun today(hour: Int, minute: Int) = at(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), hour, minute)
        // Another day in the same month: the 1st, or the 2nd when today is the 1st.
        val otherDay = (now.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, if (get(Calendar.DAY_OF_MONTH) == 1) 2 else 1) }.time
        val lastMonth = (now.clone() as Calendar).apply { add(Calendar.MONTH, -1) }.time
        // u1's bills for today are 100 at 09:15, and 25 and 50 at 17:05 and 17:40. The other-day,
        // last-month and u2 bills test what is left out.
        sell("u1", "Asha", "1", today(9, 15), "Cash", item("Rice", "2", "100"))
        sell("u1", "Bina", "2", today(17, 5), "UPI", item("Milk", "1", "25"))
        sell("u1", "Charu", "3", today(17, 40), "UPI", item("Milk", "2", "50"))
        sell("u1", "Dev", "4", otherDay, "Card", item("Soap", "1", "200"))
        sell("u1", "Esha", "5", lastMonth, "Cash", item("Oil", "1", "1000"))
        sell("u2", "Farid", "6", today(9, 30), "Cash", item("Rice", "1", "999"))
        signInDirectly("u1", "owner@shop.in")

        val dashboard = AdminDashboardViewModel()
        idle()
        with(dashboard.uiState.value) {
            // 175 = 100 + 25 + 50. By hour, 9 gets 100 and 17 gets 25 + 50 = 75. The other store's
            // 999 is not counted.
            assertEquals(175.0, todayRevenue, 0.0)
            assertEquals(3L, totalBills)
            assertEquals(List(24) { when (it) { 9 -> 100f; 17 -> 75f; else -> 0f } }, hourlyRevenue)
            assertEquals(mapOf("Cash" to 100.0, "UPI" to 75.0), paymentDistribution)
        }
        dashboard.setPeriod("Month")
        idle()
        with(dashboard.uiState.value) {
            // In Month mode, todayRevenue holds the whole period: 175 plus the other day's 200,
            // making 375. Last month's 1000 stays out.
            assertEquals(375.0, todayRevenue, 0.0)
            assertEquals(4L, totalBills)
            assertEquals(mapOf("Cash" to 100.0, "UPI" to 75.0, "Card" to 200.0), paymentDistribution)
        }
        // Back to a today with no bills yet: no figures, no split
        firestore.collection("users").document("u1").collection("analytics").document(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())).delete()
        // After the delete just before this line, Today shows zero even though the bills still
        // exist. So the dashboard reads the yyyy-MM-dd analytics documents, not the bills.
        dashboard.setPeriod("Today")
        idle()
        assertEquals(0.0 to emptyMap<String, Double>(), dashboard.uiState.value.let { it.todayRevenue to it.paymentDistribution })
    }

    /** The pickers give a picked day as midnight UTC; on an Indian clock the range is still the local day. */
    @Test fun aPickedDayIsTheWholeLocalDayInAnyZone() {
        val zone = java.util.TimeZone.getDefault()
        // Kolkata is UTC+5:30, so midnight UTC of the picked day is 05:30 local time. A range
        // taken literally from that instant would miss the 00:30 sale.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Kolkata"))
        try {
            seedPaidAdmin("u1", "owner@shop.in")
            val now = Calendar.getInstance()
            // One sale at 00:30 local time and one at the current moment. Both must fall in the
            // picked day: 112 + 45 = 157.
            sell("u1", "Asha", "1", at(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), 0, 30), "Cash", item("Rice", "1", "112"))
            sell("u1", "Bina", "2", now.time, "UPI", item("Milk", "1", "45"))
            signIn("u1", "owner@shop.in")
            openReports()
            fun pickToday() {
                rule.onNodeWithContentDescription("Filter by date").performClick()
                idle()
                repeat(2) { rule.onNode(hasText("Today, ", substring = true)).performClick() }
                rule.onNodeWithText("Apply Selection").performClick()
                idle()
            }
            scrollTo("View All")
            rule.onNodeWithText("View All").performClick()
            idle()
            pickToday()
            val today = SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(now.time)
            // The range label shows today as both the start and the end, and both bills are
            // listed.
            assertTrue(texts().containsAll(listOf("$today – $today", "Asha", "Bina")))

            // Back leaves the bill list for Reports, where the analytics screen is opened.
            scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            idle()
            rule.onNodeWithText("View Detailed Analytics").performClick()
            idle()
            pickToday()
            assertShows("₹157")
        } finally {
            java.util.TimeZone.setDefault(zone)
        }
    }

    @Test fun billSearchMatchesLowercasePrefixesOfNameBillIdInvoiceAndPhoneInOneStore() {
        seedPaidAdmin("u1", "owner@shop.in")
        seedPaidAdmin("u2", "other@shop.in")
        sell("u1", "Asha", "9876500001", Date(), "Cash", item("Rice", "1", "50"))
        sell("u1", "Kiran Rao", "9876500002", Date(), "UPI", item("Rice", "1", "50"))
        sell("u1", "Meena", "9811100003", Date(), "Card", item("Rice", "1", "50"))
        sell("u2", "Kiran Das", "9876500009", Date(), "Cash", item("Rice", "1", "50"))
        // Queries the repository directly for store u1 and reads the task's result straight away,
        // without awaiting it.
        fun find(query: String) = FirebaseRepository().searchBillsByName("u1", query).get().result
            .toObjects(FinalBill::class.java).map { it.customerName }.sorted()

        // Matching uses a lowercased start of the field. "KIR" finds the name. "rao" occurs inside
        // a name but not at its start, so it finds nothing.
        assertEquals(listOf("Kiran Rao"), find("KIR"))
        assertEquals(emptyList<String>(), find("rao"))
        // A name followed by an underscore can only match the start of the bill id built by
        // sell(), not the name itself.
        assertEquals(listOf("Meena"), find("Meena_"))
        // A full invoice number finds one bill, the invoice prefix shared by all three finds them
        // all, and "98765" finds the two phones that start with it. The u2 bill never appears,
        // even though its phone starts with the same digits.
        assertEquals(listOf("Kiran Rao"), find("Ravi_Stores_INV_10052101"))
        assertEquals(listOf("Asha", "Kiran Rao", "Meena"), find("ravi_stores_inv_1005210"))
        assertEquals(listOf("Asha", "Kiran Rao"), find("98765"))
    }

    @Test fun itemAnalyticsGroupsTheRangesBillsPerItemAndMonthByRevenue() {
        seedPaidAdmin("u1", "owner@shop.in")
        // The staff user is tied to store u1 by storeId, so its analytics read u1's bills.
        firestore.collection("users").document("s1").set(mapOf("uid" to "s1", "role" to "staff", "storeId" to "u1", "email" to "staff@shop.in"))
        // Rice sells 1.5 for 75 in March, 2 for 1250 in February, and a blank quantity for 50 in
        // February, which is counted as 1. That gives February 3.0 for 1300 and a total of 4.5 for
        // 1375. The December 2024 bill lies outside the range.
        sell("u1", "Anil", "1", at(2025, 3, 5), "Cash", item("Rice", "1.5", "75"), item("Soap", "3", "90"))
        sell("u1", "Bina", "2", at(2025, 2, 10), "Cash", item("Rice", "2", "1,250.00"))
        sell("u1", "Charu", "3", at(2025, 2, 20), "UPI", item("Rice", "", "50"))
        sell("u1", "Dev", "4", at(2024, 12, 31), "Cash", item("Rice", "9", "900"))
        signInDirectly("s1", "staff@shop.in")

        val analytics = ItemSalesAnalyticsViewModel()
        // The range covers all of 2025, from January 1 at 00:00 to December 31 at 23:59.
        analytics.loadRangeData(at(2025, 1, 1, 0, 0).time, at(2025, 12, 31, 23, 59).time)
        idle()
        with(analytics.uiState.value) {
            assertEquals(listOf("Rice", "Soap"), yearlyStats.map { it.itemName })
            assertEquals(4.5, yearlyStats[0].totalQuantity, 0.0)
            assertEquals(1375.0, yearlyStats[0].totalRevenue, 0.0)
            assertEquals(listOf(ItemMonthlyStats("February", 3.0, 1300.0), ItemMonthlyStats("March", 1.5, 75.0)), yearlyStats[0].monthlyBreakdown)
            assertEquals(listOf(ItemMonthlyStats("March", 3.0, 90.0)), yearlyStats[1].monthlyBreakdown)
            // 1375 for Rice plus 90 for Soap.
            assertEquals(1465.0, totalRevenue, 0.0)
            // Twelve month slots: February 1300, March 75 + 90 = 165, and the rest zero.
            assertEquals(listOf(0f, 1300f, 165f) + List(9) { 0f }, monthlyRevenue)
            // Only the three 2025 bills pass the range filter.
            assertEquals(3, filteredBills.size)
        }

        // A staff account without a store has nothing to load, and the loading state ends
        firestore.collection("users").document("s2").set(mapOf("uid" to "s2", "role" to "staff", "storeId" to ""))
        // With an empty storeId there is nothing to query, yet isLoading must still end as false.
        signInDirectly("s2", "s2@shop.in")
        val noStore = ItemSalesAnalyticsViewModel()
        idle()
        assertFalse(noStore.uiState.value.isLoading)
    }

    /** On a Marathi phone (Devanagari digits) the day and hour keys stay ASCII; whole amounts come back as Long. */
    @Test fun dashboardReadsAsciiKeysInAnyLocaleAndWholeAmounts() {
        val locale = Locale.getDefault()
        // The key written below uses Locale.US, so it matches the ASCII key the app must use
        // regardless of this default.
        Locale.setDefault(Locale.forLanguageTag("mr-IN"))
        try {
            seedPaidAdmin("u1", "owner@shop.in")
            val now = Calendar.getInstance()
            sell("u1", "Asha", "1", at(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), 9, 15), "Cash", item("Rice", "2", "100"))
            signInDirectly("u1", "owner@shop.in")
            val dashboard = AdminDashboardViewModel()
            idle()
            // A 09:15 sale still lands in hour slot 9 under the Marathi default.
            assertEquals(100f, dashboard.uiState.value.hourlyRevenue[9])

            // Written after the view model exists, yet the values show after idle(), so the
            // dashboard follows this document rather than reading it once. The amounts are whole
            // Long values, and they must read as 500.0 and 500f.
            firestore.collection("users").document("u1").collection("analytics").document(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()))
                .set(mapOf("totalRevenue" to 500L, "totalBills" to 2L, "paymentStats" to mapOf("Cash" to 500L), "hourlyRevenue" to mapOf("10" to 500L)))
            idle()
            with(dashboard.uiState.value) {
                assertEquals(500.0, todayRevenue, 0.0)
                assertEquals(mapOf("Cash" to 500.0), paymentDistribution)
                assertEquals(500f, hourlyRevenue[10])
            }
        } finally {
            Locale.setDefault(locale)
        }
    }
}
