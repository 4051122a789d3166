/*
 * Tests the admin settings screens and the smart pricing manager, driving the Compose UI through
 * semantics queries and checking the results both on screen and in Firestore. The helpers find
 * controls either by their visible text or by their position beside a label, because icons and
 * switches carry no text of their own. idleUntil polls for smart pricing work that one idle() may
 * not finish. UI tests seed and sign in an admin before touching the screen. The manager tests
 * call SmartPricingManager directly after stopping its sync, so only their own calls change the
 * cache, and the crop test calls dragCropRect as a plain function.
 */
package com.galrono.voice

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ApplicationProvider
import com.galrono.voice.models.BillItem
import com.galrono.voice.models.FinalBill
import com.galrono.voice.repository.FirebaseRepository
import com.galrono.voice.smartpricing.SmartItem
import com.galrono.voice.smartpricing.SmartPricingManager
import com.galrono.voice.ui.screens.common.CropHandle
import com.galrono.voice.ui.screens.common.dragCropRect
import com.google.firebase.Timestamp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.io.File

class SettingsTest : AppTest() {

    /**
     * This is a getter, so every access asks ApplicationProvider again instead of keeping the
     * context in a field.
     */
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * This is also a getter, so every use goes through getInstance(app); the tests that need a
     * steady handle copy it into a local first.
     */
    private val smartPricing get() = SmartPricingManager.getInstance(app)

    /** Clicks a clickable node (card, chip, button) showing this text. */
    private fun tap(text: String) {
        // onNode needs exactly one match, so the text must label a single clickable node. The
        // OnClick semantics action calls the handler directly without injecting a touch, so it
        // works even if something covers the node.
        rule.onNode(hasText(text) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        idle()
    }

    /** Clicks the unlabelled control (icon, switch) right of a text on its row; fromRight 1 is the next one leftwards. */
    private fun tapBeside(text: String, fromRight: Int = 0) {
        // Only the first node with the label text is used. It is read from the unmerged tree so
        // that the bounds belong to the text itself, not to its whole row.
        val t = rule.onAllNodesWithText(text, useUnmergedTree = true)[0].fetchSemanticsNode().boundsInRoot
        val nodes = rule.onAllNodes(hasClickAction(), useUnmergedTree = true)
        // A candidate must start at or past the label's right edge and must cross the label's
        // vertical center. Sorting by right edge, largest first, makes index 0 the right-most
        // control, so on the ADMIN SESSION row 0 is settings and 1 is the mic. Too few matches
        // throws IndexOutOfBoundsException.
        val found = nodes.fetchSemanticsNodes().withIndex()
            .filter { (_, n) -> n.boundsInRoot.left >= t.right && n.boundsInRoot.top <= t.center.y && n.boundsInRoot.bottom >= t.center.y }
            .sortedByDescending { it.value.boundsInRoot.right }[fromRight]
        // withIndex keeps each node's position in the original query, so the click goes through
        // that same collection.
        nodes[found.index].performSemanticsAction(SemanticsActions.OnClick)
        idle()
    }

    /**
     * Exactly one scrollable container must be on screen; it is scrolled until a node with the
     * text is reachable.
     */
    private fun scrollTo(text: String) = rule.onNode(hasScrollAction()).performScrollToNode(hasText(text))

    /**
     * Back is sent through the activity's OnBackPressedDispatcher so that Compose back handlers
     * run; this throws if no activity scenario is open.
     */
    private fun back() { scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }; idle() }

    /** Waits for the smart pricing manager's background work to land (idle() waits 2 s a call without an app on screen). */
    private fun idleUntil(done: () -> Boolean) {
        // Polls for at most 20 seconds of wall-clock time, idling the running app when there is
        // one and otherwise only draining the main looper, then fails if the condition still does
        // not hold.
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) if (scenario != null) idle() else shadowOf(Looper.getMainLooper()).idle()
        assertTrue("condition not reached", done())
    }

    private fun speak(text: String) {
        // Drives the most recently created recognizer through its Robolectric shadow: first the
        // ready callback, then one result list whose only candidate is the given phrase.
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        recognizer.triggerOnReadyForSpeech(Bundle())
        recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) })
        idle()
    }

    /** A bill saved through the app's own saving code, as completeCheckout builds it. */
    private fun saveBill(store: String, vararg items: Pair<String, String>) {
        // Every line gets unit "kg" and uses the given price string as both unit price and line
        // total.
        val lines = items.map { (name, price) -> BillItem(name = name, unit = "kg", unitPrice = price, totalPrice = price) }
        // Blank or unparsable prices add nothing, so "Sugar" at "40.00" with "Dal" at "" totals
        // 40.0.
        val total = lines.sumOf { it.totalPrice.toDoubleOrNull() ?: 0.0 }
        // nanoTime gives each saved bill its own id, which fills both of the first two constructor
        // slots.
        val id = "cust_" + System.nanoTime()
        val bill = FinalBill(id, id, store, store, Timestamp.now(), lines, total, 0.0, 0.0, total, "Cash", "Cust", "cust", "", store)
        // runBlocking waits for the suspend save, and the test fails here unless the Result is a
        // success.
        assertTrue(runBlocking { FirebaseRepository().saveBill(bill) }.isSuccess)
    }

    /**
     * Sorted so that comparisons ignore variant order; a null item gives null, which assertEquals
     * reports plainly.
     */
    private fun prices(item: SmartItem?) = item?.variants?.map { it.price }?.sorted()

    /**
     * Reads workspace_settings/{store}/smart_pricing/{name} synchronously from the task's result.
     * Names are lowercase keys such as "rice". toObject returns null for a missing document, and
     * the deletion checks rely on that.
     */
    private fun cloudItem(store: String, name: String) =
        firestore.collection("workspace_settings").document(store).collection("smart_pricing").document(name)
            .get().result.toObject(SmartItem::class.java)

    @Test fun settingsSaveProfileAndGstChangesTheInvoice() {
        seedPaidAdmin("u1", "owner@shop.in")
        signIn("u1", "owner@shop.in")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        tapBeside("ADMIN SESSION", fromRight = 1) // the mic
        // The phrase becomes a 2 kg sugar line at ₹50, which the receipt later counts as ₹100
        // before tax.
        speak("sugar 2 kg 50")
        tapBeside("ADMIN SESSION") // settings

        // Opens the profile editor from the card that shows the seeded business name.
        tap("Ravi Stores")
        rule.onNode(hasText("Business Name") and hasSetTextAction()).performTextReplacement("Mehta Traders")
        rule.onNode(hasText("Phone Number") and hasSetTextAction()).performTextReplacement("9876543210")
        rule.onNode(hasText("GST Number") and hasSetTextAction()).performTextReplacement("27ABCDE1234F1Z5")
        tap("Save Changes")
        // The edited profile lands in users/{uid} under businessName, mobile and gstNumber.
        val user = doc("users/u1")!!
        assertEquals(listOf("Mehta Traders", "9876543210", "27ABCDE1234F1Z5"), listOf(user["businessName"], user["mobile"], user["gstNumber"]))
        assertEquals(2, texts().count { it == "Mehta Traders" }) // header and profile card

        scrollTo("Taxation (GST)")
        // The switch at the right of the GST row turns tax on, after which the rate chips appear.
        tapBeside("Taxation (GST)")
        tap("12%")
        assertTrue(texts().contains("12% GST Enabled"))

        // Back returns to billing, where SAVE issues the invoice for the spoken line.
        back()
        tap("SAVE")
        val receipt = texts()
        // 12% GST is split into CGST and SGST at 6% each. On ₹100 each half is ₹6.00, so the grand
        // total is 100 + 6 + 6 = ₹112.00, and the business name prints in capitals.
        assertTrue(receipt.containsAll(listOf("MEHTA TRADERS", "Phone: 9876543210", "GSTIN: 27ABCDE1234F1Z5", "CGST (6.0%)", "SGST (6.0%)", "₹6.00", "GRAND TOTAL : ₹112.00")))
    }

    @Test fun qrImageIsCroppedUploadedAndShown() {
        val png = File(app.cacheDir, "qr.png")
        // A solid black 200×200 PNG in the cache dir serves as the picked file.
        Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.BLACK) }
            .compress(Bitmap.CompressFormat.PNG, 100, png.outputStream())
        seedPaidAdmin("u1", "owner@shop.in")
        signIn("u1", "owner@shop.in")
        tapBeside("ADMIN SESSION")
        tap("Receipt QR Code")
        scenario!!.onActivity {
            // Tapping the QR option must have launched ACTION_GET_CONTENT. receiveResult answers
            // that same intent with the PNG's file Uri, as if the user had chosen it.
            val picker = shadowOf(it).peekNextStartedActivityForResult().intent
            assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
            shadowOf(it).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        }
        idle()
        rule.onNodeWithContentDescription("QR Image").performTouchInput {
            // The math assumes the 200 px image is fitted into the node keeping its aspect and
            // centered. Scale is therefore the smaller axis ratio: in a 400×300 node it is 1.5,
            // and the image spans 300×300.
            val scale = minOf(width / 200f, height / 200f)
            // This is the image's bottom-right corner moved one pixel inward so the drag starts
            // inside the image; with scale 1.5 in a 400×300 node it is (349, 299).
            val corner = Offset((width + 200 * scale) / 2 - 1, (height + 200 * scale) / 2 - 1)
            // Dragging 80 image pixels up and to the left over 400 ms shrinks the crop, so the
            // upload should measure between 100 and 199 pixels a side instead of the full 200.
            swipe(corner, corner - Offset(80 * scale, 80 * scale), 400)
        }
        idle()
        tap("CONFIRM CROP")

        // The stored qrCodeUrl is parsed as a Uri, and its path is read as a local file and
        // decoded to check the cropped size.
        val url = doc("users/u1")!!["qrCodeUrl"] as String
        val uploaded = File(Uri.parse(url).path!!).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertTrue("${uploaded.width}x${uploaded.height}", uploaded.width in 100..199 && uploaded.height in 100..199)
        // Once a QR image exists, the settings entry reads "Change or Remove QR Code" and a
        // preview is shown.
        assertTrue(texts().contains("Change or Remove QR Code"))
        rule.onNodeWithContentDescription("QR Preview").assertExists()
    }

    @Test fun smartPricingSyncedFromHistoryListsItemsDeleteOneClearAll() {
        seedPaidAdmin("smart1", "owner@shop.in")
        // Bills are saved before sign-in, so history already holds Sugar at 40 twice and Rice at
        // 60 and at 62.
        saveBill("smart1", "Sugar" to "40.00", "Rice" to "60.00")
        saveBill("smart1", "Sugar" to "40.00", "Rice" to "62.00")
        signIn("smart1", "owner@shop.in")
        tapBeside("ADMIN SESSION")
        scrollTo("Smart Pricing")
        // The switch beside Smart Pricing turns it on and stores smartPricingEnabled on the user.
        tapBeside("Smart Pricing")
        assertEquals(true, doc("users/smart1")!!["smartPricingEnabled"])
        tap("Smart Pricing")
        // Learning from history happens in the background, so the list is polled until Rice
        // appears.
        idleUntil { texts().contains("Rice") }
        val shown = texts()
        assertTrue(shown.containsAll(listOf("Sugar", "Rice")))
        // Each variant row starts with its price followed by " ×", so all three distinct prices
        // must appear as separate rows.
        assertTrue(listOf("₹40.00", "₹60.00", "₹62.00").all { p -> shown.any { it.startsWith("$p ×") } })

        // The right-most control on the Rice row deletes that item, and its cloud document, keyed
        // "rice", must disappear as well.
        tapBeside("Rice")
        idleUntil { "Rice" !in texts() }
        assertNull(cloudItem("smart1", "rice"))
        assertTrue("Sugar" in texts())

        // On the list screen, the control beside the "Smart Pricing" title leads to CLEAR ALL.
        tapBeside("Smart Pricing")
        tap("CLEAR ALL")
        idleUntil { texts().contains("No learned prices yet") }
        // Clearing must remove every document in the store's smart_pricing collection, not just
        // the cached list.
        assertTrue(firestore.collection("workspace_settings").document("smart1").collection("smart_pricing").get().result.isEmpty)
    }

    @Test fun pricesWithinACentAreOneVariant() {
        val m = smartPricing
        // With sync stopped, only the calls below change the cache, and clearAll makes the store
        // start empty.
        m.stopSync()
        m.isEnabled = true
        m.clearAll("s1")
        idleUntil { m.cachedItems.value.isEmpty() }
        // Salt's "n/a" price cannot be parsed, so Salt is never learned, as the last assertion of
        // this block confirms.
        m.recordBillItems("s1", listOf(BillItem(name = "Sugar", unit = "kg", unitPrice = "40.00"), BillItem(name = "Salt", unitPrice = "n/a")))
        idleUntil { m.cachedItems.value["sugar"] != null }
        // 40.004 is within a cent of 40.00 and lowercase "sugar" maps to the same key, so this
        // usage adds to the existing variant: one variant at 40.0 with usageCount 2.
        m.recordUsage("s1", BillItem(name = "sugar", unit = "kg", unitPrice = "40.004"))
        idleUntil { m.cachedItems.value["sugar"]?.totalUsageCount == 2 }
        assertEquals(listOf(40.0), prices(m.cachedItems.value["sugar"]))
        assertEquals(2, m.cachedItems.value["sugar"]!!.variants.single().usageCount)
        assertNull(m.cachedItems.value["salt"])

        // "SUGAR" still maps to the key "sugar", but 45 differs from 40 by more than a cent, so it
        // opens a second variant.
        m.recordBillItems("s1", listOf(BillItem(name = "SUGAR", unit = "kg", unitPrice = "45")))
        idleUntil { m.cachedItems.value["sugar"]?.variants?.size == 2 }
        assertEquals(listOf(40.0, 45.0), prices(m.cachedItems.value["sugar"]))
        // The cloud copy may lag behind the cache, so it is polled separately.
        idleUntil { cloudItem("s1", "sugar")?.variants?.size == 2 }
        assertEquals(listOf(40.0, 45.0), prices(cloudItem("s1", "sugar")))
        // The cloud keeps the running counts: 40 used twice, 45 once
        assertEquals(listOf(2, 1), cloudItem("s1", "sugar")!!.variants.sortedBy { it.price }.map { it.usageCount })

        // With the manager disabled, neither recordUsage nor recordBillItems adds tea to the
        // cache.
        m.isEnabled = false
        m.recordUsage("s1", BillItem(name = "Tea", unitPrice = "10"))
        m.recordBillItems("s1", listOf(BillItem(name = "Tea", unitPrice = "10")))
        assertNull(m.cachedItems.value["tea"])
    }

    @Test fun syncFromHistoryLearnsTheStoresBilledPrices() {
        // Two stores get user documents so the test can show that a sync stays within its own
        // store.
        listOf("s2", "s3").forEach { firestore.collection("users").document(it).set(mapOf("businessName" to "Shop $it")) }
        // Dal's blank price must be skipped, and s3's Oil bill must not appear in s2's learning.
        saveBill("s2", "Sugar" to "40.00", "Rice" to "60.00", "Dal" to "")
        saveBill("s2", "Sugar" to "40.00", "Rice" to "62.00")
        saveBill("s3", "Oil" to "100.00")
        val m = smartPricing
        m.stopSync()
        // syncFromHistory is a suspend call awaited by runBlocking, so the cache is complete when
        // it returns and no polling is needed.
        runBlocking { m.syncFromHistory("s2") }

        val items = m.cachedItems.value
        // Keys are lowercase names, and Dal and Oil are absent.
        assertEquals(setOf("sugar", "rice"), items.keys)
        assertEquals(listOf(40.0), prices(items["sugar"]))
        // Sugar at 40.00 in both bills merges into one variant used twice, and it takes the kg
        // unit from the bill lines.
        assertEquals(2, items["sugar"]!!.variants.single().usageCount)
        assertEquals("kg", items["sugar"]!!.unit)
        // Rice at 60 and at 62 stays two variants, and the same prices reach the cloud.
        assertEquals(listOf(60.0, 62.0), prices(items["rice"]))
        assertEquals(listOf(60.0, 62.0), prices(cloudItem("s2", "rice")))
        assertNull(cloudItem("s2", "dal"))
    }

    @Test fun cropRectStaysInsideTheImageAndAboveMinimumSize() {
        val r = Rect(50f, 50f, 150f, 150f)
        // The image is 200 wide and 300 tall, and 20 is the smallest side a crop may shrink to, as
        // the results below confirm.
        fun drag(h: CropHandle, dx: Float, dy: Float) = dragCropRect(r, h, dx, dy, 200f, 300f, 20f)
        // A move keeps the 100×100 size and is clamped to the image: right stops at 200 and bottom
        // at 300, giving (100, 200, 200, 300).
        assertEquals(Rect(100f, 200f, 200f, 300f), drag(CropHandle.Move, 500f, 500f))
        assertEquals(Rect(0f, 0f, 100f, 100f), drag(CropHandle.Move, -500f, -500f))
        assertEquals(Rect(60f, 40f, 150f, 150f), drag(CropHandle.TopLeft, 10f, -10f))
        // Dragging the top-left corner past the opposite one stops at the minimum size, so left
        // and top become 150 − 20 = 130.
        assertEquals(Rect(130f, 130f, 150f, 150f), drag(CropHandle.TopLeft, 500f, 500f))
        // A corner drag clamps each edge it moves on its own: right goes to 200 and top to 0,
        // while left and bottom stay where they were.
        assertEquals(Rect(50f, 0f, 200f, 150f), drag(CropHandle.TopRight, 500f, -500f))
        assertEquals(Rect(0f, 50f, 150f, 300f), drag(CropHandle.BottomLeft, -500f, 500f))
        // Shrinking from the bottom-right stops at 50 + 20 = 70 on both axes.
        assertEquals(Rect(50f, 50f, 70f, 70f), drag(CropHandle.BottomRight, -500f, -500f))
    }
}
