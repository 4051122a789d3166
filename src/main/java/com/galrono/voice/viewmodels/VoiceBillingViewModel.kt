/*
 * A view model that turns recognized speech into bill rows, keeps billing and sound settings, and
 * saves finished bills. At startup it loads the user profile and resolves currentStoreId. It then
 * collects final text from VoiceToCartManager and passes each phrase to SmartPricingVoiceHandler.
 * Found items are merged into _billItems, while ambiguous prices wait in _pendingVariants until
 * selectVariant, addCustomPrice or dismissVariant resolves them. currentStoreId is shared mutable
 * state that the smart pricing calls and the saved bill read, and settings flows are mirrored into
 * the "galrono_settings" preferences.
 */
package com.galrono.voice.viewmodels

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galrono.voice.models.AppUser
import com.galrono.voice.models.BillItem
import com.galrono.voice.models.FinalBill
import com.galrono.voice.models.POSTransaction
import com.galrono.voice.repository.FirebaseRepository
import com.galrono.voice.smartpricing.SmartPricingManager
import com.galrono.voice.smartpricing.SmartPricingVoiceHandler
import com.galrono.voice.smartpricing.SmartVariant
import com.galrono.voice.utils.SoundManager
import com.galrono.voice.voice.VoiceToCartManager
import com.google.firebase.Timestamp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import java.util.Locale
import java.util.UUID

/**
 * Holds all state as StateFlows so the UI only observes. Writes happen through the public methods
 * or the coroutines started in init.
 */
class VoiceBillingViewModel(application: Application) : AndroidViewModel(application) {
    private val voiceManager = VoiceToCartManager(application)
    private val soundManager = SoundManager.getInstance(application)
    private val firebaseRepository = FirebaseRepository()
    private val smartPricingManager = SmartPricingManager.getInstance(application)
    private val smartPricingVoiceHandler = SmartPricingVoiceHandler(application)
    /**
     * Holds the persisted keys gst_enabled, gst_rate, language, printer_format and store_id. Every
     * write below uses apply, which stores asynchronously.
     */
    private val prefs = application.getSharedPreferences("galrono_settings", Context.MODE_PRIVATE)

    /**
     * These four flows are exposed straight from voiceManager, so the UI sees recognizer state
     * without a copy being kept here.
     */
    val isListening = voiceManager.isListening
    val micStatus = voiceManager.micStatus
    val micTimer = voiceManager.micTimer
    val partialText = voiceManager.partialText
    
    private val _billItems = MutableStateFlow<List<BillItem>>(emptyList())
    val billItems: StateFlow<List<BillItem>> = _billItems.asStateFlow()

    private val _recentTransactions = MutableStateFlow<List<POSTransaction>>(emptyList())
    val recentTransactions: StateFlow<List<POSTransaction>> = _recentTransactions.asStateFlow()
    
    /**
     * Initial values are read once at construction. The defaults are GST off and a rate of 18.
     */
    private val _isGstEnabled = MutableStateFlow(prefs.getBoolean("gst_enabled", false))
    val isGstEnabled: StateFlow<Boolean> = _isGstEnabled.asStateFlow()

    private val _gstRate = MutableStateFlow(prefs.getFloat("gst_rate", 18f))
    val gstRate: StateFlow<Float> = _gstRate.asStateFlow()

    private val _language = MutableStateFlow(prefs.getString("language", "English") ?: "English")
    val language: StateFlow<String> = _language.asStateFlow()

    /**
     * "BS-" plus the last six digits of the millisecond clock, so 1234567890123 gives "BS-890123".
     * clearBill renews it.
     */
    private val _sessionInvoiceId = MutableStateFlow("BS-" + System.currentTimeMillis().toString().takeLast(6))
    val sessionInvoiceId: StateFlow<String> = _sessionInvoiceId.asStateFlow()

    /**
     * A list of rates to offer. setGstRate does not restrict itself to these values.
     */
    val standardGstRates = listOf(0f, 5f, 12f, 18f, 28f)

    // Notification Prefs
    private val _soundItemAdded = MutableStateFlow(true)
    /**
     * The sound flags live only in memory and start with these defaults on each construction.
     * startListening and completeCheckout consult _soundMicBeep, _soundCheckout and _soundError
     * before playing.
     */
    val soundItemAdded: StateFlow<Boolean> = _soundItemAdded.asStateFlow()

    private val _soundMicBeep = MutableStateFlow(false)
    val soundMicBeep: StateFlow<Boolean> = _soundMicBeep.asStateFlow()

    private val _soundSuccess = MutableStateFlow(false)
    val soundSuccess: StateFlow<Boolean> = _soundSuccess.asStateFlow()

    private val _soundError = MutableStateFlow(false)
    val soundError: StateFlow<Boolean> = _soundError.asStateFlow()

    private val _soundCheckout = MutableStateFlow(false)
    val soundCheckout: StateFlow<Boolean> = _soundCheckout.asStateFlow()

    private val _isCheckoutLoading = MutableStateFlow(false)
    val isCheckoutLoading: StateFlow<Boolean> = _isCheckoutLoading.asStateFlow()

    private val _checkoutSuccess = MutableStateFlow(false)
    /**
     * Set true after a successful save. resetCheckoutSuccess clears it together with the error.
     */
    val checkoutSuccess: StateFlow<Boolean> = _checkoutSuccess.asStateFlow()

    private val _checkoutError = MutableStateFlow<String?>(null)
    /**
     * Holds the message of the last failed save, or null when there is none.
     */
    val checkoutError: StateFlow<String?> = _checkoutError.asStateFlow()

    private val _userProfile = MutableStateFlow<AppUser?>(null)
    val userProfile: StateFlow<AppUser?> = _userProfile.asStateFlow()

    private val _ownerProfile = MutableStateFlow<AppUser?>(null)
    /**
     * Set only while the signed-in user has the staff role and the owner document could be read.
     */
    val ownerProfile: StateFlow<AppUser?> = _ownerProfile.asStateFlow()

    private val _customerName = MutableStateFlow("")
    /**
     * setCustomerDetails fills these and clearBill empties them. completeCheckout takes the
     * customer through its own parameters instead of reading these flows.
     */
    val customerName: StateFlow<String> = _customerName.asStateFlow()

    private val _customerPhone = MutableStateFlow("")
    val customerPhone: StateFlow<String> = _customerPhone.asStateFlow()

    fun toggleGst(enabled: Boolean) {
        _isGstEnabled.value = enabled
        // Persists the flag so the next construction starts with the same GST state.
        prefs.edit().putBoolean("gst_enabled", enabled).apply()
    }

    fun setGstRate(rate: Float) {
        _gstRate.value = rate
        prefs.edit().putFloat("gst_rate", rate).apply()
    }

    fun setLanguage(lang: String) {
        _language.value = lang
        prefs.edit().putString("language", lang).apply()
        // Also forwards the language to the recognizer, so the change takes effect without a
        // restart.
        voiceManager.setLanguage(lang)
    }

    fun setCustomerDetails(name: String, phone: String) {
        _customerName.value = name
        // Updates only the flows and writes nothing to preferences.
        _customerPhone.value = phone
    }

    // Stored format, or the default which is then persisted
    private val _printerFormat = MutableStateFlow(
        if (prefs.contains("printer_format")) {
            // getString returns a nullable value, so the elvis keeps the flow non-null.
            prefs.getString("printer_format", "Thermal 80mm") ?: "Thermal 80mm"
        } else {
            // Runs only when the key is absent. From then on the default is stored and read back
            // like any chosen format.
            prefs.edit().putString("printer_format", "Thermal 80mm").apply()
            "Thermal 80mm"
        }
    )
    val printerFormat: StateFlow<String> = _printerFormat.asStateFlow()

    fun setPrinterFormat(format: String) {
        _printerFormat.value = format
        prefs.edit().putString("printer_format", format).apply()
    }

    private val _isSmartPricingSyncing = MutableStateFlow(false)
    val isSmartPricingSyncing: StateFlow<Boolean> = _isSmartPricingSyncing.asStateFlow()

    private val _pendingVariants = MutableStateFlow<Map<String, List<SmartVariant>>>(emptyMap())
    /**
     * Keys are expected to hold three "|"-separated parts, qty, unit and name, as selectVariant
     * and addCustomPrice split them. Each key maps to that item's candidate prices.
     */
    val pendingVariants: StateFlow<Map<String, List<SmartVariant>>> = _pendingVariants.asStateFlow()

    // UI Debugging Status
    private val _smartPricingStatus = MutableStateFlow("")
    /**
     * Status strings the UI shows about the last phrase: PROCESSING..., CHOOSE PRICE, FOUND or NOT
     * FOUND.
     */
    val smartPricingStatus: StateFlow<String> = _smartPricingStatus.asStateFlow()
    
    private val _smartPricingHint = MutableStateFlow("")
    val smartPricingHint: StateFlow<String> = _smartPricingHint.asStateFlow()

    private val _cacheStatus = MutableStateFlow("")
    /**
     * Describes where the last price came from, or the progress of a manual sync.
     */
    val cacheStatus: StateFlow<String> = _cacheStatus.asStateFlow()

    // Current storeId for the VM, starting from whatever is cached in SharedPreferences
    private var currentStoreId = prefs.getString("store_id", "MAIN_STORE") ?: "MAIN_STORE"

    /**
     * Starts two coroutines in viewModelScope. The first loads the profile and then collects
     * speech forever. The second reacts to every published profile.
     */
    init {
        // Suppress system beeps and our manual beeps
        voiceManager.suppressSystemBeeps = true
        voiceManager.isSoundEnabled = false
        
        // Listen for speech results
        viewModelScope.launch {
            // First, get the profile
            val doc = firebaseRepository.getUserProfile()
            // Declared var because a staff profile is replaced by a copy that carries the owner's
            // settings.
            var userProfile = doc?.toObject(AppUser::class.java)
            
            if (userProfile != null) {
                // Determine correct storeId: if staff, use the profile's storeId, else own uid
                val correctStoreId = if (userProfile.role == "staff") {
                    userProfile.storeId
                } else {
                    userProfile.uid
                }

                // An empty result keeps the cached or default store id and writes nothing.
                if (correctStoreId.isNotEmpty()) {
                    currentStoreId = correctStoreId
                    prefs.edit().putString("store_id", currentStoreId).apply()
                }

                // If staff, fetch owner profile
                if (userProfile.role == "staff" && userProfile.storeId.isNotEmpty()) {
                    try {
                        // Reads users/<storeId> directly. await suspends until Firestore answers
                        // or throws.
                        val ownerDoc = firebaseRepository.firestore.collection("users")
                            .document(userProfile.storeId).get().await()
                        val ownerData = ownerDoc.toObject(AppUser::class.java)
                        if (ownerData != null) {
                            // Inherit tool settings from owner so staff can use the toolbox,
                            // but keep staff's own role and storeId.
                            userProfile = userProfile.copy(
                                businessName = ownerData.businessName,
                                staffManagementEnabled = ownerData.staffManagementEnabled,
                                voiceBillingEnabled = ownerData.voiceBillingEnabled,
                                smartPricingEnabled = ownerData.smartPricingEnabled
                            )
                            // Stores the unmerged owner data, while userProfile receives only the
                            // merged tool flags.
                            _ownerProfile.value = ownerData // Keep owner profile for reference
                        }
                    } catch (e: Exception) {
                        // On failure the staff profile keeps its own tool flags, and _ownerProfile
                        // stays as it was.
                        Log.e("BILL_SPEAK_VM", "Admin profile fetch failed", e)
                    }
                }
                
                // Publishing also wakes the collector below. Because currentStoreId was already
                // set above, that collector sees no store change.
                _userProfile.value = userProfile
                
                // Set enabled state
                smartPricingManager.isEnabled = userProfile.smartPricingEnabled
                if (userProfile.smartPricingEnabled && currentStoreId.isNotEmpty()) {
                    // Startup always forces a refresh when smart pricing is on, whatever was
                    // cached before.
                    smartPricingManager.initialize(currentStoreId, forceRefresh = true)
                }
            }
            
            // Applied after the profile load, using the language restored from preferences.
            voiceManager.setLanguage(_language.value)
            
            voiceManager.finalText.collect { text ->
                if (text.isNotEmpty()) {
                    processSpeech(text)
                }
            }
        }
        
        // React to profile changes (e.g. after refreshProfile)
        viewModelScope.launch {
            // Also receives the value published at startup and by refreshProfile, and skips the
            // initial null. forceRefresh is true only when the resolved store differs from
            // currentStoreId, so a repeat emission for the same store does not force a second
            // sync. This path does not write store_id to prefs.
            userProfile.collect { userProfile ->
                if (userProfile != null) {
                    // Re-resolve storeId consistently
                    val newStoreId = if (userProfile.role == "staff") {
                        // Uses the same rule as startup: staff take storeId, and others take uid.
                        userProfile.storeId
                    } else {
                        userProfile.uid
                    }
                    
                    // An empty id ignores the emission entirely, leaving isEnabled and
                    // currentStoreId untouched.
                    if (newStoreId.isNotEmpty()) {
                        // Compared before the assignment, so forceRefresh is true only on a real
                        // switch, for example from "MAIN_STORE" to a uid.
                        val storeChanged = currentStoreId != newStoreId
                        currentStoreId = newStoreId
                        
                        smartPricingManager.isEnabled = userProfile.smartPricingEnabled
                        // When disabled, nothing is initialized, but isEnabled was already set
                        // false on the line above.
                        if (userProfile.smartPricingEnabled) {
                             smartPricingManager.initialize(newStoreId, forceRefresh = storeChanged)
                        }
                    }
                }
            }
        }
    }

    /**
     * Each phrase runs in its own coroutine. _billItems is read only after handleSpeech returns,
     * so the merge works on the latest list at that point.
     */
    private fun processSpeech(text: String) {
        viewModelScope.launch {
            // UI Feedback: Starting process
            _smartPricingStatus.value = "PROCESSING..."
            _smartPricingHint.value = ""
            _cacheStatus.value = ""

            // The handler returns a triple of priced items, groups of price choices keyed for the
            // pending map, and a source tag that drives _cacheStatus.
            val (foundItems, variantGroups, source) = smartPricingVoiceHandler.handleSpeech(currentStoreId, text)
            
            // Update cache status for the UI
            _cacheStatus.value = when(source) {
                "CACHE" -> "Available in Cache"
                "CLOUD" -> "Fetched from Cloud"
                "EXPLICIT" -> "Manual Price Mentioned"
                else -> "Not in Cache"
            }

            // Merges with map plus, so a group with an existing key replaces the older choices.
            if (variantGroups.isNotEmpty()) {
                _smartPricingStatus.value = "CHOOSE PRICE"
                _pendingVariants.value = _pendingVariants.value + variantGroups
            }

            // When items and variants are both found, CHOOSE PRICE is overwritten by FOUND. The
            // status reads NOT FOUND only when both are empty.
            if (foundItems.isEmpty() && variantGroups.isEmpty()) {
                _smartPricingStatus.value = "NOT FOUND"
                _smartPricingHint.value = "Tip: '1 Fair & Lovely 72 wala' bolein"
            } else if (foundItems.isNotEmpty()) {
                _smartPricingStatus.value = "FOUND"
            }

            if (foundItems.isNotEmpty()) {
                // Play sound for item
                soundManager.playSound(SoundManager.SOUND_ITEM_ADDED, true)
                
                // Works on a copy and publishes once at the end, so observers see a single update
                // per phrase.
                val currentItems = _billItems.value.toMutableList()
                // Unmatched items are inserted at index 0. With two new items A then B, B ends on
                // top.
                foundItems.forEach { newItem ->
                    // Match by Name AND Unit Price to identify variants
                    val existingIndex = currentItems.indexOfFirst { 
                        // A variant is identified by name, ignoring case, plus the numeric unit
                        // price, so "72" and "72.00" match. If both prices fail to parse, both are
                        // null and still match. The unit must match too, so an earlier row of the
                        // same price in another unit does not hide the one to merge into.
                        it.name.equals(newItem.name, ignoreCase = true) && 
                        it.unitPrice.toDoubleOrNull() == newItem.unitPrice.toDoubleOrNull() &&
                        it.unit.equals(newItem.unit, ignoreCase = true)
                    }
                    if (existingIndex != -1) {
                        val existing = currentItems[existingIndex]
                        // An unparsable quantity on the existing row counts as 1.
                        val oldQty = existing.qty.toDoubleOrNull() ?: 1.0
                        
                        // Only merge if units match
                        if (existing.unit.equals(newItem.unit, ignoreCase = true)) {
                            val newQty = newItem.qty.toDoubleOrNull() ?: 1.0
                            // For example, an existing "2" plus a new "1.5" gives 3.5.
                            val combinedQty = oldQty + newQty
                            
                            // A whole sum prints without decimals, so 3.0 becomes "3". Otherwise
                            // the value is formatted to two places and trailing zeros and the dot
                            // are stripped, so 3.5 becomes "3.50" and then "3.5".
                            var qtyStr = if (combinedQty % 1.0 == 0.0) {
                                combinedQty.toInt().toString()
                            } else {
                                String.format(Locale.US, "%.2f", combinedQty).trimEnd('0').trimEnd('.')
                            }
                            
                            // The existing row's unit price is used, so 3.5 at "72.00" gives a
                            // totalPrice of "252.00". An unparsable price counts as 0.
                            val price = existing.unitPrice.toDoubleOrNull() ?: 0.0
                            val totalStr = String.format(Locale.US, "%.2f", combinedQty * price)

                            if (qtyStr.endsWith(".")) {
                                qtyStr = qtyStr.dropLast(1)
                            }
                            
                            // Only qty and totalPrice change, and the row keeps its position in
                            // the list.
                            currentItems[existingIndex] = existing.copy(
                                qty = qtyStr,
                                totalPrice = totalStr
                            )
                        } else {
                            // Different units for same price? Add as new row.
                            currentItems.add(0, newItem)
                        }
                    } else {
                        // Add to TOP of the list
                        currentItems.add(0, newItem)
                    }
                }
                // Reached only when foundItems is non-empty, so a phrase that finds nothing leaves
                // the bill untouched.
                _billItems.value = currentItems
            }
        }
    }

    /**
     * Turns a pending price choice into a bill row. A key that does not split into exactly three
     * parts returns early and stays pending.
     */
    fun selectVariant(key: String, variant: SmartVariant) {
        val parts = key.split("|")
        if (parts.size != 3) return
        val qty = parts[0]
        val unit = parts[1]
        // Only the first letter is uppercased, so a key "1|kg|sugar" gives the name "Sugar".
        val name = parts[2].replaceFirstChar { it.uppercase() }

        // With qty "2" and a price of 72.5, unitPrice is "72.50" and totalPrice is "145.00". An
        // unparsable qty multiplies by 1 but is stored as given.
        val newItem = BillItem(
            name = name,
            unit = unit,
            qty = qty,
            unitPrice = String.format(Locale.US, "%.2f", variant.price),
            totalPrice = String.format(Locale.US, "%.2f", (qty.toDoubleOrNull() ?: 1.0) * variant.price)
        )
        
        val currentItems = _billItems.value.toMutableList()
        // Always adds a new top row. Unlike processSpeech, it does not merge with an existing row
        // of the same name and price.
        currentItems.add(0, newItem)
        _billItems.value = currentItems

        // Learn that this item was recently used
        smartPricingManager.recordUsage(currentStoreId, newItem)

        // Remove from pending
        val currentPending = _pendingVariants.value.toMutableMap()
        currentPending.remove(key)
        _pendingVariants.value = currentPending
        
        // Played without checking _soundItemAdded.
        soundManager.playSound(SoundManager.SOUND_ITEM_ADDED, true)
    }

    /**
     * Works like selectVariant but with a price the user typed. The usage is recorded only when
     * saveAsVariant is true.
     */
    fun addCustomPrice(key: String, customPrice: Double, saveAsVariant: Boolean) {
        val parts = key.split("|")
        if (parts.size != 3) return
        val qty = parts[0]
        val unit = parts[1]
        val name = parts[2].replaceFirstChar { it.uppercase() }

        val newItem = BillItem(
            name = name,
            unit = unit,
            qty = qty,
            unitPrice = String.format(Locale.US, "%.2f", customPrice),
            totalPrice = String.format(Locale.US, "%.2f", (qty.toDoubleOrNull() ?: 1.0) * customPrice)
        )
        
        val currentItems = _billItems.value.toMutableList()
        currentItems.add(0, newItem)
        _billItems.value = currentItems

        // When this is false, the row is billed but the pricing manager is not told about it.
        if (saveAsVariant) {
            // Learn this as a usage event
            smartPricingManager.recordUsage(currentStoreId, newItem)
        }

        // Remove from pending
        val currentPending = _pendingVariants.value.toMutableMap()
        currentPending.remove(key)
        _pendingVariants.value = currentPending
        
        soundManager.playSound(SoundManager.SOUND_ITEM_ADDED, true)
    }

    /**
     * Drops the pending choice without adding any row.
     */
    fun dismissVariant(key: String) {
        val currentPending = _pendingVariants.value.toMutableMap()
        currentPending.remove(key)
        _pendingVariants.value = currentPending
    }

    /**
     * Computes totals synchronously, then saves in a coroutine. The loading flag stays true until
     * the save returns.
     */
    fun completeCheckout(customerName: String, customerPhone: String, paymentMethod: String) {
        val items = _billItems.value
        // An empty bill returns before any flag changes, so the UI sees no loading state.
        if (items.isEmpty()) return

        _isCheckoutLoading.value = true
        _checkoutSuccess.value = false

        // Calculate totals
        var subtotal = 0.0
        // Sums the stored total strings with commas removed, so "1,250.00" counts as 1250.0. An
        // unparsable total adds 0.
        items.forEach { item ->
            subtotal += item.totalPrice.replace(",", "").toDoubleOrNull() ?: 0.0
        }

        var totalGst = 0.0
        if (_isGstEnabled.value) {
            // With a subtotal of 500 and a rate of 18, GST is 90, split into cgst 45 and sgst 45,
            // for a total of 590. With GST off all three are 0.
            totalGst = _gstRate.value / 100.0 * subtotal
        }
        val cgst = totalGst / 2.0
        val sgst = totalGst / 2.0
        val total = subtotal + totalGst
        
        // Taken from the clock independently of sessionInvoiceId, so the two can differ.
        val invoiceNumber = System.currentTimeMillis().toString().takeLast(6)

        // Handle defaults
        val finalCustomerName = if (customerName.isBlank()) "Cust_$invoiceNumber" else customerName
        // Non-alphanumerics are stripped for the id only, so "Shop #1" becomes "Shop1". A blank
        // name becomes "Cust" in the id and "Cust_<invoiceNumber>" as the displayed name.
        val sanitizedNameForId = if (customerName.isBlank()) "Cust" 
                        else customerName.replace("[^a-zA-Z0-9]".toRegex(), "")
        
        // Six characters of a random UUID keep ids apart when the same name and six clock digits
        // repeat. An example id is "Shop1_890123_3F2A9C".
        val sessionSuffix = UUID.randomUUID().toString().take(6).uppercase()
        val docId = "${sanitizedNameForId}_${invoiceNumber}_${sessionSuffix}"
        // The lowercase copy, for example "shop1_890123_3f2a9c", is passed alongside docId.
        val safeBillId = docId.lowercase(Locale.US)
        
        // Arguments are positional, so their order must match FinalBill's constructor. The user
        // uid appears twice, falling back to "anonymous" with no signed-in user.
        val bill = FinalBill(
            docId,
            safeBillId,
            firebaseRepository.currentUser?.uid ?: "anonymous",
            currentStoreId,
            Timestamp.now(),
            items,
            subtotal,
            cgst,
            sgst,
            total,
            paymentMethod,
            finalCustomerName,
            finalCustomerName.lowercase(Locale.US),
            customerPhone.ifBlank { "" },
            firebaseRepository.currentUser?.uid ?: "anonymous"
        )

        // The loading flag is cleared before either branch, so the UI stops waiting on success and
        // on failure alike.
        viewModelScope.launch {
            val result = firebaseRepository.saveBill(bill)
            _isCheckoutLoading.value = false
            if (result.isSuccess) {
                _checkoutSuccess.value = true
                
                // LEARN: Update cache with all items that were billed
                smartPricingManager.recordBillItems(currentStoreId, items)

                if (_soundCheckout.value) {
                    soundManager.playSound(SoundManager.SOUND_CHECKOUT, true)
                }
                // Resets items, customer fields and the session id. checkoutSuccess stays true
                // until resetCheckoutSuccess.
                clearBill()
            } else {
                // Uses the exception's message when there is one, otherwise a fixed text. The bill
                // stays intact, so checkout can be retried.
                _checkoutError.value = result.exceptionOrNull()?.localizedMessage ?: "Failed to save bill"
                if (_soundError.value) {
                    soundManager.playSound(SoundManager.SOUND_ERROR, true)
                }
            }
        }
    }

    fun resetCheckoutSuccess() {
        _checkoutSuccess.value = false
        _checkoutError.value = null
    }

    fun clearCheckoutError() {
        _checkoutError.value = null
    }

    fun clearBill() {
        // Pending variants are not cleared here, so unresolved choices survive into the next bill.
        _billItems.value = emptyList()
        _customerName.value = ""
        _customerPhone.value = ""
        _sessionInvoiceId.value = "BS-" + System.currentTimeMillis().toString().takeLast(6)
    }

    /**
     * List.remove drops only the first row equal to item. The flow is republished only when
     * something was removed.
     */
    fun removeBillItem(item: BillItem) {
        val list = _billItems.value.toMutableList()
        if (list.remove(item)) {
            _billItems.value = list
        }
    }

    fun updateBillItem(oldItem: BillItem, updatedItem: BillItem) {
        val list = _billItems.value.toMutableList()
        // Replaces the first row equal to oldItem. If none matches, nothing is published.
        val index = list.indexOf(oldItem)
        if (index != -1) {
            list[index] = updatedItem
            _billItems.value = list
        }
    }

    fun startListening() {
        // The optional beep plays before the recognizer starts, so it is not captured as speech.
        if (_soundMicBeep.value) {
            soundManager.playSound(SoundManager.SOUND_MIC_BEEP, true)
        }
        voiceManager.startListening()
    }

    fun stopListening() {
        voiceManager.stopListening()
    }

    fun toggleListening() {
        // Decides from the recognizer's current listening state.
        if (isListening.value) stopListening() else startListening()
    }

    /**
     * Forces a fresh initialize and then rebuilds from history for the current store. An exception
     * from either call shows "Sync Failed", and finally always clears the syncing flag.
     */
    fun syncSmartPricing() {
        viewModelScope.launch {
            _isSmartPricingSyncing.value = true
            _cacheStatus.value = "Syncing with Cloud..."
            try {
                smartPricingManager.initialize(currentStoreId, forceRefresh = true)
                smartPricingManager.syncFromHistory(currentStoreId)
                _cacheStatus.value = "Cloud Sync Complete"
            } catch (e: Exception) {
                _cacheStatus.value = "Sync Failed"
            } finally {
                _isSmartPricingSyncing.value = false
            }
        }
    }

    fun refreshProfile() {
        viewModelScope.launch {
            // If the fetch yields no profile, nothing is saved and the published profile becomes
            // null.
            val doc = firebaseRepository.getUserProfile()
            var profile = doc?.toObject(AppUser::class.java)
            
            if (profile != null) {
                // The store id is saved here; currentStoreId is left to the profile collector,
                // which forces a sync when the store has changed.
                val correctStoreId = if (profile.role == "staff") {
                    // A staff profile with an empty storeId falls back to the current
                    // currentStoreId.
                    profile.storeId.ifEmpty { currentStoreId }
                } else {
                    profile.uid
                }
                
                // Written unconditionally here, unlike at startup, where an empty id is never
                // written.
                prefs.edit().putString("store_id", correctStoreId).apply()

                // Fetch owner profile for staff
                if (profile.role == "staff" && profile.storeId.isNotEmpty()) {
                    try {
                        val ownerDoc = firebaseRepository.firestore.collection("users")
                            .document(profile.storeId).get().await()
                        val ownerData = ownerDoc.toObject(AppUser::class.java)
                        // Assigned even when the document does not map to a user, which leaves the
                        // owner null.
                        _ownerProfile.value = ownerData
                        // The owner's tool settings are inherited as at startup.
                        if (ownerData != null) {
                            profile = profile.copy(
                                businessName = ownerData.businessName,
                                staffManagementEnabled = ownerData.staffManagementEnabled,
                                voiceBillingEnabled = ownerData.voiceBillingEnabled,
                                smartPricingEnabled = ownerData.smartPricingEnabled
                            )
                        }
                    } catch (e: Exception) {
                        // On failure, the staff profile is published without the owner's settings.
                        Log.e("BILL_SPEAK_VM", "Admin profile fetch failed", e)
                    }
                } else {
                    // Users without the staff role, or staff without a storeId, have no owner
                    // profile.
                    _ownerProfile.value = null
                }
            }
            // Published after the owner merge, as at startup.
            _userProfile.value = profile
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Stops the recognizer when the view model is destroyed. The collectors end together with
        // viewModelScope.
        voiceManager.stopListening()
    }
}
