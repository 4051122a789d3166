/*
 * Drives voice billing from speech to saved bill. Robolectric's speech recogniser feeds utterances
 * to the mic session. The tests then check the rows, price choices, GST totals, invoice and
 * WhatsApp share on screen, and the bills, analytics, invoice counter and attendance documents
 * written at checkout. Several tests use VoiceBillingViewModel and FirebaseRepository directly,
 * signed in without the UI. Each test must start and end with a fresh view-model factory and smart
 * pricing stopped, because both are process-wide and would carry one test's settings into the
 * next.
 */
package com.galrono.voice

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.galrono.voice.models.BillItem
import com.galrono.voice.models.FinalBill
import com.galrono.voice.repository.FirebaseRepository
import com.galrono.voice.smartpricing.SmartItem
import com.galrono.voice.smartpricing.SmartPricingManager
import com.galrono.voice.smartpricing.SmartVariant
import com.galrono.voice.viewmodels.VoiceBillingViewModel
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 320dp wide: the edit and price dialogs hold text fields, which never idle wider (robolectric#8460). */
@Config(qualifiers = "w320dp-h891dp-xxhdpi")
class BillingTest : AppTest() {

    /**
     * A getter, so each use reads the current test's application.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val today get() = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

    /** lifecycle's AndroidViewModelFactory keeps the first Application it sees in a static: a previous test's (and its settings). */
    private fun forgetOldApplication() =
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)

    /**
     * Clearing the static by reflection before each test makes the factory take up this test's
     * Application and its fresh preferences.
     */
    @Before fun freshViewModels() = forgetOldApplication()

    /**
     * Stops smart pricing's sync and turns it off on the shared manager so it does not outlive the
     * test, then clears the factory again.
     */
    @After fun smartPricingOff() {
        SmartPricingManager.getInstance(app).run { stopSync(); isEnabled = false }
        forgetOldApplication()
    }

    /**
     * Requires a clickable node, so a word that appears both as a label and as a button finds the
     * button.
     */
    private fun tap(text: String) { rule.onNode(hasText(text) and hasClickAction()).performClick(); idle() }

    /** Scrolls the invoice's list to a button and taps it. */
    private fun scrollAndTap(text: String) { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)); tap(text) }

    /** Robolectric's recogniser hears each utterance; the manager starts the next one 100 ms later. */
    private fun speak(vararg utterances: String) = utterances.forEach {
        // Takes the newest recogniser each time, because the manager creates a new one for every
        // restart.
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        recognizer.triggerOnReadyForSpeech(Bundle())
        // Results travel under RESULTS_RECOGNITION as a list; only the given phrase is offered.
        recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(it)) })
        // The idle lets the 100 ms restart happen, so the next utterance reaches a listening
        // recogniser.
        idle()
    }

    /** Turns the mic on: the header's orb, left of its "Idle" pill. */
    private fun tapMic() {
        // The pill's bounds anchor the search for the mic button.
        val pill = rule.onNodeWithText("Idle").fetchSemanticsNode().boundsInRoot
        val buttons = rule.onAllNodes(hasClickAction())
        // Among clickable nodes lying wholly left of the pill and level with it, the one whose
        // right edge is greatest sits nearest the pill, which is the orb.
        buttons[buttons.fetchSemanticsNodes().withIndex()
            .filter { it.value.boundsInRoot.right <= pill.left && it.value.boundsInRoot.center.y in pill.top..pill.bottom }
            .maxBy { it.value.boundsInRoot.right }.index].performClick()
        idle()
    }

    /** GST on at 18%, as the settings screen stores it on the device. */
    private fun gstOn() = app.getSharedPreferences("galrono_settings", 0).edit().putBoolean("gst_enabled", true).putFloat("gst_rate", 18f).commit()

    /** Staff Anu of Ravi Stores (a1) signs in, turns the mic on and speaks. */
    private fun staffSpeaks(vararg utterances: String) {
        // Stored before the app starts, so billing already applies 18%.
        gstOn()
        seedPaidAdmin("a1", "owner@shop.in", mapOf("address" to "MG Road", "mobile" to "9876543210", "gstNumber" to "29ABCDE1234F1Z5"))
        // The invite for this email and store is what makes the s1 sign-in a staff member of a1:
        // bills later carry storeId a1 and staffId s1.
        runBlocking { FirebaseRepository().inviteStaff("9123456780", "cashier@shop.in", "Anu", "a1", 12000.0) }
        signIn("s1", "cashier@shop.in")
        // Granted before the tap, so the mic can start without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        tapMic()
        speak(*utterances)
    }

    /** A signed-in user for the view model and repository tests (no app on screen). */
    private fun signInDirectly(uid: String, email: String) =
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(idToken(uid, email), null))

    /**
     * Two learned prices for soap by the piece. The second number ranks them, so 45.5 with 3 is
     * offered first.
     */
    private fun soapPrices(store: String) = firestore.collection("workspace_settings").document(store).collection("smart_pricing")
        .document("soap").set(SmartItem("soap", "Piece", listOf(SmartVariant(50.0, 1), SmartVariant(45.5, 3))))

    /**
     * Returns every bill from every store; tests with one bill call single() on it.
     */
    private fun bills() = firestore.collection("bills").get().result.documents.map { it.data!! }

    /**
     * Firestore returns numbers as Long or Double, so both are widened to Double before comparing.
     */
    private fun num(value: Any?) = (value as Number).toDouble()

    // Job 4
    @Test fun spokenItemsBecomeRowsThatMergeTakeAChosenPriceAndCanBeEditedAndDeleted() {
        gstOn()
        seedPaidAdmin("b1", "owner@shop.in", mapOf("smartPricingEnabled" to true))
        soapPrices("b1")
        signIn("b1", "owner@shop.in")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        tapMic()
        // Two rows: 2 × 40 = 80 and 1 × 60 = 60.
        speak("sugar 2 kg 40", "rice 1 kg 60")
        assertTrue(texts().containsAll(listOf("Ravi Stores", "Sugar", "2 Kg x ₹40.00", "₹80.00", "Rice", "1 Kg x ₹60.00", "₹60.00")))
        // Same name, unit and price join the existing row: 2 + 1 = 3 Kg, 120. The subtotal is 180,
        // and 18% GST is 32.40, split 16.20 each, for a total of 212.40.
        speak("sugar 1 kg 40")
        val merged = texts()
        assertEquals(1, merged.count { it == "Sugar" })
        assertTrue(merged.containsAll(listOf("3 Kg x ₹40.00", "₹120.00", "SUBTOTAL ₹180.00", "GST 18% ₹32.40 (CGST ₹16.20 + SGST ₹16.20)", "₹212.40")))

        speak("2 soap") // two learned prices: the user chooses
        assertTrue(texts().containsAll(listOf("CHOOSE PRICE", "Soap · 2 Piece", "₹50.00", "MOST USED")))
        // Choosing 45.50 adds the row at that price: 2 × 45.50 = 91.
        tap("₹45.50")
        speak("1 soap")
        // Soap again opens the chooser. Typing into its blank price field and tapping ADD gives a
        // row of 1 × 48.
        rule.onNode(hasText("0.00") and hasSetTextAction()).performTextInput("48")
        tap("ADD")
        assertTrue(texts().containsAll(listOf("2 Piece x ₹45.50", "₹91.00", "1 Piece x ₹48.00")))

        tap("Rice")
        // Tapping a row opens its edit dialog; 2.5 Kg of rice at 60 is 150.
        rule.onNode(hasText("Qty") and hasSetTextAction()).performTextReplacement("2.5")
        tap("APPLY CHANGES")
        // Swiping the sugar row left removes it.
        rule.onNode(hasText("Sugar") and hasClickAction()).performTouchInput { swipeLeft() }
        idle()
        val shown = texts()
        assertTrue("Sugar" !in shown)
        // 150 + 91 + 48 = 289, and adding 18% (52.02) gives 341.02.
        assertTrue(shown.containsAll(listOf("2.5 Kg x ₹60.00", "₹150.00", "SUBTOTAL ₹289.00", "₹341.02")))
    }

    // Job 5
    @Test fun invoiceShowsTheShopTheRowsTheTaxAndTheCustomerAndSharesToWhatsApp() {
        // The subtotal is 140. 18% GST is 25.20, shown as CGST and SGST at 9% each, 12.60 apiece,
        // for 165.20.
        staffSpeaks("sugar 2 kg 40", "rice 1 kg 60")
        tap("SAVE")
        rule.onNode(hasText("Name") and hasSetTextAction()).performTextInput("Meena")
        rule.onNode(hasText("Phone") and hasSetTextAction()).performTextInput("9000000001")
        // Choosing the A4 layout also saves it to preferences as printer_format.
        tap("Standard A4")
        val receipt = texts()
        assertTrue(receipt.containsAll(listOf("RAVI STORES", "MG Road", "Phone: 9876543210", "GSTIN: 29ABCDE1234F1Z5",
            "Cust    : Meena", "Phone   : 9000000001", "Billed By : ANU", "Sugar", "2 Kg", "₹80.00", "Rice", "1 Kg", "₹60.00",
            "₹140.00", "CGST (9.0%)", "SGST (9.0%)", "₹12.60", "GRAND TOTAL : ₹165.20")))
        assertEquals("A4", app.getSharedPreferences("galrono_settings", 0).getString("printer_format", null))

        scrollAndTap("WHATSAPP")
        // The share is the next started activity: a SEND intent aimed at the WhatsApp package,
        // with the bill as its text.
        val share = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SEND to "com.whatsapp", share.action to share.`package`)
        val message = share.getStringExtra(Intent.EXTRA_TEXT)!!
        listOf("Ravi Stores", "Cust: Meena", "Billed By: Anu", "2 Kg x ₹40.00 = *₹80.00*", "CGST (9.0%): ₹12.60", "GRAND TOTAL: ₹165.20")
            .forEach { assertTrue(it, message.contains(it)) }
    }

    // Job 6
    @Test fun confirmedPaymentSavesTheNumberedBillWithTodaysAnalyticsAndClearsTheBill() {
        staffSpeaks("sugar 2 kg 40", "rice 1 kg 60")
        tap("SAVE")
        rule.onNode(hasText("Name") and hasSetTextAction()).performTextInput("Meena")
        scrollAndTap("Record sale & close bill")
        // The payment screen shows the GST-inclusive total, the item count and the customer.
        assertTrue(texts().containsAll(listOf("₹165.20", "2 items", "Meena"))) // GST included, as on the invoice

        // The store's document is gone: nothing is saved, the error toasts once
        firestore.collection("users").document("a1").delete()
        // With users/a1 gone, the invoice counter update fails, so no bill is written and a single
        // toast carries the error.
        tap("CONFIRM PAYMENT")
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals("Error: No document to update: users/a1", ShadowToast.getTextOfLatestToast())
        assertTrue(bills().isEmpty())

        // Seeding the store again lets the same payment go through.
        seedPaidAdmin("a1", "owner@shop.in")
        tap("UPI")
        tap("CONFIRM PAYMENT")
        val bill = bills().single()
        // A store with no lastInvoiceNumber starts at 10052100. The file name is the shop's name
        // with spaces turned to underscores, then _INV_ and the number.
        assertEquals(listOf(10052100L, "Ravi_Stores_INV_10052100", "a1", "s1", "UPI", "Meena"),
            listOf("invoiceNumber", "invoiceFileName", "storeId", "staffId", "paymentMethod", "customerName").map { bill[it] })
        assertEquals(listOf(140.0, 12.6, 12.6, 165.2), listOf("subtotal", "cgst", "sgst", "grandTotal").map { num(bill[it]) }.map { Math.round(it * 100) / 100.0 })
        // The counter is written back to the store, which is what the next bill counts up from.
        assertEquals(10052100L, doc("users/a1")!!["lastInvoiceNumber"])
        val day = doc("users/a1/analytics/$today")!!
        assertEquals(165.2, num(day["totalRevenue"]), 0.001)
        assertEquals(1L, day["totalBills"])
        assertEquals(165.2, num((day["paymentStats"] as Map<*, *>)["UPI"]), 0.001)
        // Revenue is also filed under the current hour, keyed as HH.
        assertEquals(165.2, num((day["hourlyRevenue"] as Map<*, *>)[SimpleDateFormat("HH", Locale.getDefault()).format(Date())]), 0.001)
        // Item totals count quantity, here 2 Kg of sugar.
        assertEquals(2.0, num(doc("users/a1/item_analytics/Sugar")!!["totalSold"]), 0.0)
        // The sale marks the staff member Present for today, tagged as marked by the voice bill.
        assertEquals("Present" to "auto_voice_bill", doc("workspace_attendance/a1_s1_$today")!!.let { it["status"] to it["markedBy"] })
        assertTrue(texts().containsAll(listOf("STAFF TERMINAL", "No items added yet.\nVoice commands are active.")))
        // The sale replaced the checkout screens: Back from live billing leaves the app
        var leaves = false
        // onActivity runs on the main thread. isFinishing shows that the back press closed the
        // activity, because checkout left no screen behind live billing.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed(); leaves = it.isFinishing }
        assertTrue(leaves)
        scenario!!.close()
        // Relaunches while the staff user is still signed in, for the empty-bill check.
        launch()

        // An empty bill saves nothing
        tap("SAVE")
        scrollAndTap("Record sale & close bill")
        tap("CONFIRM PAYMENT")
        // There is still one bill, because confirming with no rows writes nothing.
        assertEquals(1, bills().size)
        assertTrue("0 items" in texts())
    }

    /** processSpeech: spoken items join a row of the same name (any case), numeric price and unit; selectVariant/addCustomPrice take "qty|unit|name" keys. */
    @Test fun rowsMergeByNameAndPriceAndPriceChoicesAreKeyedQtyUnitName() {
        seedPaidAdmin("v1", "owner@shop.in", mapOf("smartPricingEnabled" to true))
        soapPrices("v1")
        signInDirectly("v1", "owner@shop.in")
        // Built right after sign-in, so it loads the v1 profile with smart pricing on.
        val vm = VoiceBillingViewModel(app)
        idle()
        // startListening creates the recogniser that speak drives.
        vm.startListening()
        idle()
        // Three rows: 45 differs in price and packet differs in unit, so none merge. New rows go
        // first, so last() is the first 2 Kg row at 40.
        speak("sugar 2 kg 40", "sugar 1 kg 45", "sugar 2 packet 40")
        // After the rename to SUGAR with the string price 40, 1.5 Kg at 40 still merges into it,
        // since names match in any case and prices compare as numbers: 2 + 1.5 = 3.5 Kg, 140.
        vm.billItems.value.last().let { vm.updateBillItem(it, it.copy(name = "SUGAR", unitPrice = "40")) }
        speak("sugar 1.5 kg 40")
        assertEquals(listOf("Sugar 2 Packet 80.00", "Sugar 1 Kg 45.00", "SUGAR 3.5 Kg 140.00"), vm.billItems.value.map { "${it.name} ${it.qty} ${it.unit} ${it.totalPrice}" })

        // 500 gram becomes 0.5 Kg. Both soap phrases wait for a price, each keyed as
        // qty|unit|name.
        speak("2 soap", "500 gram soap")
        val variants = listOf(SmartVariant(45.5, 3), SmartVariant(50.0, 1)) // most used first
        assertEquals(mapOf("2|Piece|Soap" to variants, "0.5|Kg|Soap" to variants), vm.pendingVariants.value)
        vm.selectVariant("0.5|Kg|Soap", variants[1])
        vm.addCustomPrice("2|Piece|Soap", 48.0, false)
        // Keys without all three parts, like Soap, or with a fourth part add no row, so the list
        // stays at five.
        vm.selectVariant("Soap", variants[0])
        vm.addCustomPrice("1|Kg|Dal|x", 100.0, true)
        // 2 × 48 = 96 and 0.5 × 50 = 25. The custom price also clears its pending key.
        assertEquals(listOf("Soap 2 Piece 48.00 96.00", "Soap 0.5 Kg 50.00 25.00"),
            vm.billItems.value.take(2).map { "${it.name} ${it.qty} ${it.unit} ${it.unitPrice} ${it.totalPrice}" })
        assertEquals(5, vm.billItems.value.size)
        assertTrue(vm.pendingVariants.value.isEmpty())
        vm.stopListening()
    }

    /** The mic session: "do sau" is 200; a stop while a restart waits stays stopped; silence restarts, a lasting error ends it. */
    @Test fun micSessionReadsHindiHundredsAndRestartsOnlyWhileOn() {
        seedPaidAdmin("m1", "owner@shop.in")
        signInDirectly("m1", "owner@shop.in")
        val vm = VoiceBillingViewModel(app)
        idle()
        vm.startListening()
        idle()
        // Hindi hundreds are read as a price, so do sau gives 200 for 1 Kg.
        speak("sugar 1 kg do sau")
        assertEquals(listOf("Sugar 1 Kg 200.00"), vm.billItems.value.map { "${it.name} ${it.qty} ${it.unit} ${it.totalPrice}" })

        fun recognizer() = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        val heard = recognizer()
        // An empty result schedules the next recogniser 100 ms later. Stopping before idle must
        // cancel that restart, so the latest recogniser is still the old one.
        shadowOf(heard).triggerOnResults(Bundle())
        vm.stopListening()
        idle()
        assertSame(heard, recognizer())

        vm.startListening()
        idle()
        val silent = recognizer()
        // No match counts as silence and starts a fresh recogniser.
        shadowOf(silent).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        idle()
        val restarted = recognizer()
        assertNotSame(silent, restarted)
        // A permissions error is not retried: no new recogniser appears, and the status returns to
        // IDLE.
        shadowOf(restarted).triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)
        idle()
        assertSame(restarted, recognizer())
        assertEquals("IDLE", vm.micStatus.value)
    }

    /** refreshProfile: a staff member's profile takes the owner's shop name and tool switches, as at startup. */
    @Test fun staffProfileRefreshInheritsTheOwnersTools() {
        seedPaidAdmin("o1", "owner@shop.in", mapOf("smartPricingEnabled" to true))
        // The staff document has its own smartPricingEnabled set to false and no shop name;
        // refreshProfile replaces both with the owner's.
        firestore.collection("users").document("s9").set(mapOf("uid" to "s9", "role" to "staff", "storeId" to "o1", "smartPricingEnabled" to false))
        signInDirectly("s9", "s9@shop.in")
        val vm = VoiceBillingViewModel(app)
        idle()
        vm.refreshProfile()
        idle()
        assertEquals("Ravi Stores" to true, vm.userProfile.value!!.let { it.businessName to it.smartPricingEnabled })
    }

    /** completeCheckout: GST is rate% of the subtotal, half CGST and half SGST, none when off; the bill's id and customer name. */
    @Test fun checkoutSplitsGstEvenlyAndNamesTheBill() {
        seedPaidAdmin("g1", "owner@shop.in")
        signInDirectly("g1", "owner@shop.in")
        val vm = VoiceBillingViewModel(app)
        idle()
        // At 12%, the subtotal 80 + 62.5 = 142.5 carries GST of 17.10, split into 8.55 each, for a
        // total of 159.60.
        vm.toggleGst(true)
        vm.setGstRate(12f)
        vm.addCustomPrice("2|Kg|sugar", 40.0, false)
        vm.addCustomPrice("1|Kg|rice", 62.5, false)
        // completeCheckout clears the rows, so the next bill holds only dal.
        vm.completeCheckout("A.B. Store", "98", "Card")
        idle()
        vm.toggleGst(false)
        vm.addCustomPrice("1|Kg|dal", 90.0, false)
        // A blank name makes the bill use a generated customer name starting Cust_.
        vm.completeCheckout(" ", "", "Cash")
        idle()
        // Invoice numbers put the two bills in order, the GST one first.
        val (withGst, without) = bills().sortedBy { it["invoiceNumber"] as Long }
        assertEquals(listOf(142.5, 8.55, 8.55, 159.6), listOf("subtotal", "cgst", "sgst", "grandTotal").map { Math.round(num(withGst[it]) * 100) / 100.0 })
        assertEquals(listOf(90.0, 0.0, 0.0, 90.0), listOf("subtotal", "cgst", "sgst", "grandTotal").map { num(without[it]) })
        // The bill id drops the dots and spaces from the name, so A.B. Store gives the prefix
        // ABStore_.
        assertTrue((withGst["billId"] as String).startsWith("ABStore_"))
        assertTrue((without["customerName"] as String).startsWith("Cust_"))
        assertTrue(vm.billItems.value.isEmpty())
    }

    /** saveBill: the store's counter goes up by one from 10052099; the file name is the shop's name made safe; the day's analytics add up. */
    @Test fun invoiceNumbersCountUpPerStoreUnderTheShopsNameAndAnalyticsAddUp() = runBlocking {
        val repository = FirebaseRepository()
        // r1 has a counter and a name with an apostrophe, an ampersand and a full stop. r2 has
        // neither a counter nor a businessName.
        firestore.collection("users").document("r1").set(mapOf("businessName" to "Sri Ram's Kirana & Co.", "lastInvoiceNumber" to 10052150L))
        firestore.collection("users").document("r2").set(mapOf("name" to "New shop"))
        // Amounts scale with qty at 40 a Kg. GST is zero, so the subtotal equals the grand total.
        fun bill(store: String, method: String, qty: String) = FinalBill("b$store$method", "b$store$method", "st", store, Timestamp.now(),
            listOf(BillItem(name = "Sugar", qty = qty, unit = "Kg", unitPrice = "40", totalPrice = "${qty.toDouble() * 40}")),
            qty.toDouble() * 40, 0.0, 0.0, qty.toDouble() * 40, method, "Cust", "cust", "", "st")
        // The three bills are saved in order through the repository, and each result must succeed.
        listOf(bill("r1", "Cash", "1.5"), bill("r1", "UPI", "2"), bill("r2", "Cash", "1")).forEach { assertTrue(repository.saveBill(it).isSuccess) }

        val saved = bills().associateBy { it["billId"] }
        // The counter goes from 10052150 to 10052151. The name loses its apostrophe, ampersand and
        // full stop, spaces become underscores (the space, ampersand, space run leaves two), and a
        // lowercase copy is stored beside it.
        assertEquals(listOf(10052151L, "Sri_Rams_Kirana__Co_INV_10052151", "sri_rams_kirana__co_inv_10052151"),
            listOf("invoiceNumber", "invoiceFileName", "invoiceFileNameLower").map { saved["br1Cash"]!![it] })
        assertEquals(10052152L, saved["br1UPI"]!!["invoiceNumber"])
        // r2 starts at 10052100 and takes a default business name, whose file name drops the
        // space.
        assertEquals(listOf(10052100L, "GalroNoAI_INV_10052100", "GalroNo AI"), listOf("invoiceNumber", "invoiceFileName", "businessName").map { saved["br2Cash"]!![it] })
        assertEquals(10052152L, doc("users/r1")!!["lastInvoiceNumber"])

        val day = doc("users/r1/analytics/$today")!!
        // r1's day: 1.5 × 40 + 2 × 40 = 60 + 80 = 140 over two bills, split by payment method.
        assertEquals(listOf(140.0, 2.0), listOf(num(day["totalRevenue"]), num(day["totalBills"])))
        assertEquals(mapOf("Cash" to 60.0, "UPI" to 80.0), day["paymentStats"])
        assertEquals(listOf(3.5, 140.0), doc("users/r1/item_analytics/Sugar")!!.let { listOf(num(it["totalSold"]), num(it["totalRevenue"])) })
    }
}
