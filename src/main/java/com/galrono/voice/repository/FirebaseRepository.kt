/*
 * Backs the app's accounts, billing, attendance, staff and referrals with Firebase Authentication,
 * Firestore and Storage. Sign-in runs through checkAndInitializeUser, which checks the agents
 * collection and staff invites, then creates the users document with a role and a storeId.
 * verifyAndLinkAgent later unlocks an account that is waiting for verification. saveBill runs one
 * transaction that numbers the invoice, stores the bill, marks attendance and adds to the daily
 * and per-item analytics. Most other methods either return a query that the caller runs or listens
 * to, or wrap one write in a Result; storeId ties staff, bills, attendance and analytics to one
 * workspace.
 */
package com.galrono.voice.repository

import com.galrono.voice.models.AppUser
import com.galrono.voice.models.FinalBill
import com.galrono.voice.models.StaffInvite
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.Filter
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.tasks.await
import java.util.UUID
import javax.inject.Singleton

/**
 * ARCHITECTURE OVERVIEW:
 * 
 * Auth: 
 * - Firebase Authentication handles identity.
 * 
 * Firestore Collections:
 * - "users": User profiles (role="admin" or role="staff").
 * - "staff_invites": Pending staff invites (email, mobile, invitedBy).
 * 
 * Logic Flow:
 * 1. Sign In with Email or Phone.
 * 2. Query "staff_invites" for match.
 * 3. If match found -> Create User Doc with role="staff".
 * 4. If no match -> Create User Doc with role="admin".
 */
@Singleton
class FirebaseRepository {
    /**
     * Read on every access through currentUser, so sign-in and sign-out take effect at once
     * without refreshing this object.
     */
    private val auth = FirebaseAuth.getInstance()
    /**
     * Public so callers can build their own queries on the same instance the repository writes
     * with.
     */
    val firestore = FirebaseFirestore.getInstance()

    /**
     * A getter rather than a stored value, so it reflects the live auth state and is null after
     * logout.
     */
    val currentUser get() = auth.currentUser

    /**
     * REACTIVE USER PROFILE STREAM
     * Emits live updates of the user's profile document.
     */
    fun getUserProfileFlow(uid: String): kotlinx.coroutines.flow.Flow<AppUser?> = kotlinx.coroutines.flow.callbackFlow {
        // The listener stays registered until the flow's collector stops, and awaitClose removes
        // it then. It emits null while the document does not exist yet, for example just before
        // initializeNewUser has written it.
        val listener = firestore.collection("users").document(uid)
            .addSnapshotListener { snapshot, e ->
                if (e != null) {
                    android.util.Log.e("BILL_SPEAK_REPO", "Profile listener error", e)
                    // Closing with the error ends the flow, so collectors see the exception and
                    // get no further updates.
                    close(e)
                    return@addSnapshotListener
                }
                if (snapshot != null && snapshot.exists()) {
                    trySend(snapshot.toObject(AppUser::class.java))
                } else {
                    trySend(null)
                }
            }
        awaitClose { listener.remove() }
    }

    /**
     * Checks if a user exists in Firestore.
     * If not, initializes them based on staff_invites or defaults to Admin.
     * Returns the user's Role ("admin" or "staff"), "awaiting_verification" for
     * agents that still need to link their ID, or "none" when nobody is signed in. A failed
     * check throws.
     */
    suspend fun checkAndInitializeUser(referralCode: String? = null): String {
        // Returns "none" without any Firestore reads when no one is signed in.
        val user = auth.currentUser ?: return "none"
        val uid = user.uid
        // An empty email skips the agents lookup below, so phone-only accounts are never treated
        // as agents.
        val email = user.email ?: ""
        
        try {
            val userDoc = firestore.collection("users").document(uid).get().await()
            // A missing field, or a document that does not exist yet, reads as "admin". For a new
            // user this value is not returned, because step 4 picks the role instead.
            val role = userDoc.getString("role") ?: "admin"
            // Only the presence of an agentId string marks a user as verified; verifyAndLinkAgent
            // is what writes it.
            val isVerified = userDoc.getString("agentId") != null

            // 1. CHECK GLOBAL AGENTS (EMAIL MATCH)
            var emailMatched = false
            if (email.isNotEmpty()) {
                // Compares the trimmed lowercase form of the sign-in email, so agent records must
                // store their email in lowercase to match.
                val agentSnap = firestore.collection("agents")
                    .whereEqualTo("email", email.trim().lowercase())
                    .get().await()
                emailMatched = !agentSnap.isEmpty
            }

            // 2. VERIFICATION DECISION
            if (emailMatched && !isVerified) {
                // Checked before the existence test, so a matching agent gets this answer whether
                // or not a users document exists, until verifyAndLinkAgent writes an agentId.
                return "awaiting_verification"
            }

            // 3. EXISTING USER
            if (userDoc.exists()) return role

            // 4. NEW USER
            val staffInviteData = findStaffInvite(user)
            // A matching invite makes the new user staff. Any other new user becomes an admin of a
            // store keyed by their own uid.
            val newRole = if (staffInviteData != null) "staff" else "admin"
            
            // validateReferralCode returns null for a blank, unknown or inactive code, or on an
            // error, and then both referral fields are written as empty strings.
            val referrer = referralCode?.let { validateReferralCode(it) }
            // The users document is written before the invite is removed, so if the write throws,
            // the invite is kept for the next attempt.
            initializeNewUser(user, newRole, staffInviteData?.first, referrer?.agentId ?: "", referrer?.referralCode ?: "")

            // 5. CLEANUP (STAFF ONLY)
            if (staffInviteData != null) {
                // deleteInvite reports failure as a Result rather than throwing, so a failed
                // delete here does not fail sign-in.
                deleteInvite(staffInviteData.second)
            }
            return newRole
        } catch (e: Exception) {
            android.util.Log.e("BILL_SPEAK_AUTH", "Role check failed", e)
            // A failed check grants no role: the caller shows the error instead.
            throw e
        }
    }

    /**
     * Verifies an agent ID and links it to the current user.
     */
    suspend fun verifyAndLinkAgent(agentId: String): Result<String> {
        // Fails before any read when no one is signed in.
        val user = auth.currentUser ?: return Result.failure(Exception("Not logged in"))
        val uid = user.uid

        return try {
            // Normalizes the ID before it is used as a document key; for example " ag12 " becomes
            // "AG12".
            val trimmedAgentId = agentId.trim().uppercase()
            // 1. Fetch Agent Doc
            val agentDoc = firestore.collection("agents").document(trimmedAgentId).get().await()
            
            // 2. Fetch User Doc (Single Source of Truth)
            val userRef = firestore.collection("users").document(uid)
            // Read only to carry over an existing joinedAt. A missing users document just yields
            // null here.
            val userDoc = userRef.get().await()
            
            // The existence and status checks run after both reads, so both reads happen even for
            // an invalid ID.
            if (!agentDoc.exists()) return Result.failure(Exception("Invalid Agent ID. Please check with your Admin."))
            // A missing status counts as active; any other value, such as "disabled", is rejected.
            if ((agentDoc.getString("status") ?: "active") != "active") return Result.failure(Exception("This Agent ID is currently disabled."))

            // 3. FETCH & USE EXISTING DATA
            val name = user.displayName ?: agentDoc.getString("name") ?: "Agent"
            val email = user.email ?: ""
            val phone = agentDoc.getString("phone") ?: ""
            // Keeps the original join time when there is one; otherwise the server sets it when
            // the write commits.
            val joinedAt = userDoc.getTimestamp("joinedAt") ?: FieldValue.serverTimestamp()
            val referralCode = agentDoc.getString("referralCode") ?: ""
            // businessName comes from the agent document's name field, not from the user.
            val businessName = agentDoc.getString("name") ?: "Agent Workspace"
            
            // 4. UNLOCK PLAN
            val lockedData = mutableMapOf<String, Any>(
                "uid" to uid,
                "name" to name,
                "email" to email,
                "mobile" to phone,
                "role" to "admin",
                "subscriptionStatus" to "ACTIVE",
                "isPremium" to true,
                "selectedPlan" to "UNLIMITED",
                "monthlyPrice" to 249.0,
                "seatPurchased" to 9999,
                "agentId" to trimmedAgentId,
                "referralCode" to referralCode,
                "joinedAt" to joinedAt,
                "updatedAt" to FieldValue.serverTimestamp(),
                "status" to "active",
                "voiceBillingEnabled" to true,
                "staffManagementEnabled" to true,
                "smartPricingEnabled" to true,
                "businessName" to businessName
            )

            // 5. COMMIT & LINK
            firestore.collection("users").document(uid).set(lockedData, SetOptions.merge()).await()
            // Record the linked user on the agent
            firestore.collection("agents").document(trimmedAgentId)
                .update("linkedUid", uid, "updatedAt", FieldValue.serverTimestamp()).await()

            // The linked account is always an admin.
            Result.success("admin")
        } catch (e: Exception) {
            // Firestore and network errors come back as a failure instead of being thrown.
            Result.failure(e)
        }
    }

    /**
     * Builds and writes the full users document for a first sign-in, pulls the inviting admin's
     * business details for staff, counts the referral install, and clears pending invites.
     */
    private suspend fun initializeNewUser(user: FirebaseUser, role: String, invite: StaffInvite? = null, agentId: String = "", referralCode: String = "") {
        // Stays empty for admins, and also for staff when the admin lookup fails or the admin
        // document is missing. The base values are then used unchanged.
        var adminData: Map<String, Any?> = emptyMap()
        
        // SYNC ADMIN DATA IF STAFF
        if (role == "staff" && invite != null) {
            // A failed read of the admin is only logged, so the staff account is still created,
            // without the business details.
            try {
                // invitedBy holds the inviting admin's uid, which is also the admin's users
                // document ID.
                val adminSnap = firestore.collection("users").document(invite.invitedBy).get().await()
                if (adminSnap.exists()) {
                    // Each missing string becomes "", and businessName falls back to the admin's
                    // name. These keys override the matching base values when merged below.
                    adminData = mapOf(
                        "businessName" to (adminSnap.getString("businessName") ?: adminSnap.getString("name") ?: ""),
                        "address" to (adminSnap.getString("address") ?: ""),
                        "gstNumber" to (adminSnap.getString("gstNumber") ?: ""),
                        "qrCodeUrl" to (adminSnap.getString("qrCodeUrl") ?: ""),
                        "mobile" to (adminSnap.getString("mobile") ?: ""),
                        "voiceBillingEnabled" to (adminSnap.getBoolean("voiceBillingEnabled") ?: true),
                        "staffManagementEnabled" to (adminSnap.getBoolean("staffManagementEnabled") ?: false)
                    )
                }
            } catch (e: Exception) {
                android.util.Log.e("BILL_SPEAK_REPO", "Admin sync failed", e)
            }
        }

        // NORMALIZE NAME & MOBILE
        val finalName = user.displayName ?: invite?.nickname ?: "User"
        val finalEmail = user.email ?: invite?.email ?: ""
        // The invite's mobile takes precedence. A phone sign-in number keeps its last ten digits,
        // so a country code in front of ten digits is dropped.
        val finalMobile = invite?.mobile ?: user.phoneNumber?.takeLast(10) ?: ""

        // storeId is the inviting admin's UID, or the user's own UID for admins
        val finalStoreId = invite?.invitedBy ?: user.uid

        val baseData = buildMap<String, Any?> {
            put("uid", user.uid)
            put("name", finalName)
            put("email", finalEmail)
            put("mobile", finalMobile)
            put("role", role)
            // Admins start unsubscribed with one seat. Staff start active and premium with no
            // seats of their own.
            put("subscriptionStatus", if (role == "admin") "UNSUBSCRIBED" else "ACTIVE")
            put("isPremium", role == "staff") 
            put("trialActive", false)
            put("seatPurchased", if (role == "admin") 1 else 0)
            put("storeId", finalStoreId)
            // Salary, nickname and staff code come only from an invite, so admins get 0.0 and
            // empty strings.
            put("monthlySalary", invite?.monthlySalary ?: 0.0)
            put("nickname", invite?.nickname ?: "")
            put("staffCode", invite?.staffCode ?: "")
            put("joinedAt", FieldValue.serverTimestamp())
            put("updatedAt", FieldValue.serverTimestamp())
            put("status", "active")
            put("voiceBillingEnabled", true)
            put("staffManagementEnabled", false)
            
            // --- REFERRAL TRACKING ---
            put("referredBy", agentId)
            put("referralCode", referralCode)
            put("referralLocked", false)
        }
        
        val finalData = baseData.toMutableMap()
        // Admin values replace base values with the same key, including mobile,
        // voiceBillingEnabled and staffManagementEnabled.
        finalData.putAll(adminData)
        // The staff member's own mobile stays; the admin's fills in only when there is none.
        if (finalMobile.isNotEmpty()) finalData["mobile"] = finalMobile

        // set without merge replaces any existing document with exactly these fields.
        firestore.collection("users").document(user.uid).set(finalData).await()
        
        // --- UPDATE AGENT METRICS ---
        if (agentId.isNotBlank()) {
            try {
                // update fails if the agent document does not exist, and that failure lands in the
                // catch below.
                firestore.collection("agents").document(agentId)
                    .update("totalInstalls", FieldValue.increment(1))
                    .await()
            } catch (e: Exception) {
                android.util.Log.e("REFERRAL_ERROR", "Failed to increment install count", e)
            }
        }
        
        // CLEANUP INVITES
        val finalEmailForCleanup = user.email
        // Phone-only users skip this step, so invites matched by mobile stay until
        // checkAndInitializeUser deletes the matched one by ID.
        if (finalEmailForCleanup != null) {
            val pendingInvites = firestore.collection("staff_invites")
                .whereEqualTo("email", finalEmailForCleanup).get().await()
            for (doc in pendingInvites.documents) {
                // The deletes are started but not awaited, so this method can return before they
                // finish.
                firestore.collection("staff_invites").document(doc.id).delete()
            }
        }
    }

    /**
     * Returns the first matching invite together with its document ID, which the caller needs to
     * delete it.
     */
    private suspend fun findStaffInvite(user: FirebaseUser): Pair<StaffInvite, String>? {
        val email = user.email
        val mobile = user.phoneNumber?.takeLast(10) // Normalize incoming phone
        
        // Email is tried first. The mobile is queried only when the user has no email, so a user
        // with both is never matched by mobile.
        val query = if (!email.isNullOrEmpty()) {
            firestore.collection("staff_invites").whereEqualTo("email", email).get().await()
        } else if (!mobile.isNullOrEmpty()) {
            firestore.collection("staff_invites").whereEqualTo("mobile", mobile).get().await()
        } else null

        val doc = query?.documents?.firstOrNull()
        val invite = doc?.toObject(StaffInvite::class.java)
        // Null when there is no email or mobile, no matching invite, or the document cannot be
        // mapped to StaffInvite.
        return if (invite != null && doc != null) invite to doc.id else null
    }

    /**
     * Starts a one-day trial. update requires the users document to exist already, so this can
     * only follow initializeNewUser.
     */
    private suspend fun initializeFreeTrial(uid: String) {
        val now = java.util.Calendar.getInstance()
        val start = com.google.firebase.Timestamp(now.time)
        // The end is exactly 24 hours of calendar day after the start, in the device's time zone.
        now.add(java.util.Calendar.DAY_OF_YEAR, 1)
        val end = com.google.firebase.Timestamp(now.time)

        firestore.collection("users").document(uid).update(
            mapOf(
                "subscriptionStatus" to "FREE_TRIAL",
                "trialStartDate" to start,
                "trialEndDate" to end,
                "isPremium" to true,
                "trialActive" to true,
                "autoRenew" to true,
                "freeTrialUsed" to false,
                "hasSeenTrialPopup" to false
            )
        ).await()
    }

    /**
     * Uses the same email-then-mobile lookup as findStaffInvite but returns only the resulting
     * role string.
     */
    private suspend fun determineRole(user: FirebaseUser): String {
        val email = user.email
        val mobile = user.phoneNumber?.takeLast(10)
        
        val invite = if (!email.isNullOrEmpty()) {
            firestore.collection("staff_invites").whereEqualTo("email", email).get().await().documents.firstOrNull()
        } else if (!mobile.isNullOrEmpty()) {
             firestore.collection("staff_invites").whereEqualTo("mobile", mobile).get().await().documents.firstOrNull()
        } else null

        return if (invite != null) "staff" else "admin"
    }

    /**
     * MARKS THE TRIAL POP-UP AS SEEN
     */
    suspend fun markTrialPopupSeen(uid: String) {
        // update fails if the users document does not exist.
        firestore.collection("users").document(uid)
            .update("hasSeenTrialPopup", true).await()
    }

    suspend fun saveBill(bill: FinalBill): Result<Unit> {
        return try {
            // The bill's own billId is the document key, so saving the same billId again
            // overwrites that bill.
            val billRef = firestore.collection("bills").document(bill.billId)
            val dateFormat = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
            // Both the attendance ID and the analytics document key use the bill's own timestamp
            // in the device's time zone, not the save time.
            val todayStr = dateFormat.format(bill.timestamp.toDate())
            
            // ADVANCED ID LOGIC: storeId_staffId_date
            val attendanceId = "${bill.storeId}_${bill.staffId}_$todayStr"
            val attendanceRef = firestore.collection("workspace_attendance").document(attendanceId)
            
            // Firestore may rerun this block when a read document changes before commit, so every
            // read happens inside it. Firestore also requires all reads before any write in a
            // transaction.
            firestore.runTransaction { transaction ->
                // --- 0. READ ALL REQUIRED DOCUMENTS FIRST ---
                // Store Analytics
                val analyticsRef = firestore.collection("users").document(bill.storeId)
                    .collection("analytics").document(todayStr)
                val storeDocRef = firestore.collection("users").document(bill.storeId)
                
                // Attendance (Already have ref)
                
                // Item Analytics
                val uniqueItemNames = bill.items.map { it.name.replace("/", "_").ifEmpty { "General Item" } }.distinct()
                
                val analyticsSnap = transaction.get(analyticsRef)
                val storeDocSnap = transaction.get(storeDocRef)
                
                val itemSnaps = uniqueItemNames.associate { name ->
                    val doc = firestore.collection("users").document(bill.storeId).collection("item_analytics").document(name)
                    // A missing item document still gives a snapshot, and its fields read as null
                    // below.
                    name to transaction.get(doc)
                }
                
                // --- 1. WRITE LOGIC (Now safe to perform writes) ---

                // --- 1. CALCULATE INVOICE NUMBER (INDEPENDENT ATOMIC COUNTER) ---
                val lastId = storeDocSnap.getLong("lastInvoiceNumber") ?: 10052099L
                // For example, a stored 57 gives invoice number 58.
                val nextId = lastId + 1L
                
                val rawBizName = storeDocSnap.getString("businessName") ?: "GalroNoAI"
                // Spaces become underscores, then every other character outside letters, digits
                // and "_" is dropped. "Ram's Shop" becomes Rams_Shop, so invoice 58 is named
                // Rams_Shop_INV_58.
                val cleanPrefix = rawBizName.replace(" ", "_").replace(Regex("[^a-zA-Z0-9_]"), "")
                val invoiceName = "${cleanPrefix}_INV_${nextId}"

                // 2. SET THE BILL
                transaction.set(billRef, bill.copy(
                    invoiceNumber = nextId,
                    invoiceFileName = invoiceName,
                    invoiceFileNameLower = invoiceName.lowercase(),
                    businessName = storeDocSnap.getString("businessName") ?: "GalroNo AI"
                ))
                
                // 3. UPDATE THE GLOBAL COUNTER
                transaction.update(storeDocRef, "lastInvoiceNumber", nextId)
                
                // Merge keeps fields set by markAttendanceManual, such as the deduction fields,
                // and only overwrites these.
                transaction.set(attendanceRef, mapOf(
                    "id" to attendanceId,
                    "staffId" to bill.staffId,
                    "storeId" to bill.storeId,
                    "date" to todayStr,
                    "status" to "Present",
                    "markedBy" to "auto_voice_bill",
                    "lastBillingTime" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                ), SetOptions.merge())

                // 3. ANALYTICS LOGIC
                val oldRev = analyticsSnap.getDouble("totalRevenue") ?: 0.0
                // A missing analytics document for the day starts from zero revenue and zero
                // bills.
                val oldBills = analyticsSnap.getLong("totalBills") ?: 0L
                
                @Suppress("UNCHECKED_CAST")
                val oldPaymentStats = (analyticsSnap.get("paymentStats") as? Map<String, Any?>)?.mapValues { it.value.toString().toDoubleOrNull() ?: 0.0 } ?: mapOf()
                val methodKey = bill.paymentMethod
                val newPaymentStats = oldPaymentStats.toMutableMap()
                // For example, an existing UPI total of 100.0 and a 50.0 bill paid by UPI give
                // 150.0. A new method key starts at 0.0.
                newPaymentStats[methodKey] = (newPaymentStats[methodKey] ?: 0.0) + bill.grandTotal

                // 24-hour clock, so a bill made at 14:30 adds to the "14" bucket.
                val hourKey = java.text.SimpleDateFormat("HH", java.util.Locale.US).format(bill.timestamp.toDate())
                @Suppress("UNCHECKED_CAST")
                val oldHourlyStats = (analyticsSnap.get("hourlyRevenue") as? Map<String, Any?>)?.mapValues { it.value.toString().toDoubleOrNull() ?: 0.0 } ?: mapOf()
                val newHourlyStats = oldHourlyStats.toMutableMap()
                newHourlyStats[hourKey] = (newHourlyStats[hourKey] ?: 0.0) + bill.grandTotal

                // Merge with whole maps replaces the stored paymentStats and hourlyRevenue maps
                // with the updated copies built above.
                transaction.set(analyticsRef, mapOf(
                    "totalRevenue" to (oldRev + bill.grandTotal),
                    "totalBills" to (oldBills + 1),
                    "paymentStats" to newPaymentStats,
                    "hourlyRevenue" to newHourlyStats,
                    "lastUpdated" to FieldValue.serverTimestamp()
                ), SetOptions.merge())

                // 4. ITEM ANALYTICS UPDATE
                val groupedItems = bill.items.groupBy { it.name.replace("/", "_").ifEmpty { "General Item" } }

                groupedItems.forEach { (itemName, itemList) ->
                    val itemRef = firestore.collection("users").document(bill.storeId)
                        .collection("item_analytics").document(itemName)
                    
                    val itemSnap = itemSnaps[itemName]
                    val oldQty = itemSnap?.getDouble("totalSold") ?: 0.0
                    val oldItemRev = itemSnap?.getDouble("totalRevenue") ?: 0.0
                    
                    // Only digits and dots are kept. "2 kg" counts as 2.0, and text with no
                    // parsable number, such as "one", counts as 1.0.
                    val qtySum = itemList.sumOf { it.qty.filter { c -> c.isDigit() || c == '.' }.toDoubleOrNull() ?: 1.0 }
                    // Each line adds quantity times price. A quantity of "2 kg" at a unit price of
                    // "₹40" adds 80.0, and an unreadable price adds 0.0.
                    val revSum = itemList.sumOf { 
                        val q = it.qty.filter { c -> c.isDigit() || c == '.' }.toDoubleOrNull() ?: 1.0
                        val p = it.unitPrice.filter { c -> c.isDigit() || c == '.' }.toDoubleOrNull() ?: 0.0
                        q * p 
                    }

                    // The emoji comes from the first line with this name, and defaults to a box
                    // emoji when there is none.
                    transaction.set(itemRef, mapOf(
                        "name" to itemName,
                        "emoji" to (itemList.firstOrNull()?.emoji ?: "📦"),
                        "totalSold" to (oldQty + qtySum),
                        "totalRevenue" to (oldItemRev + revSum),
                        "lastSold" to FieldValue.serverTimestamp()
                    ), SetOptions.merge())
                }
            }.await()
            // Reached only after the transaction commits, so all of these writes either land
            // together or not at all.
            Result.success(Unit)
        } catch (e: Exception) {
            // LOG THE ACTUAL CRASH REASON TO LOGCAT
            android.util.Log.e("SAVE_BILL_ERROR", "Failed to save: ${e.message}", e)
            // The error is logged with its message and returned instead of thrown.
            Result.failure(e)
        }
    }

    suspend fun updateProfile(data: Map<String, Any?>): Result<Unit> {
        return try {
            // Returns success without writing anything when no one is signed in.
            val user = auth.currentUser ?: return Result.success(Unit)
            // update fails when the users document does not exist, and data keys may be dotted
            // field paths.
            firestore.collection("users").document(user.uid).update(data).await()
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun uploadQRImage(byteArray: ByteArray): Result<String> {
        return try {
            val user = auth.currentUser ?: throw Exception("Not logged in")
            // One fixed path per user, so each upload replaces the previous QR image.
            val storageRef = com.google.firebase.storage.FirebaseStorage.getInstance().getReference("qrcodes/${user.uid}.png")
            storageRef.putBytes(byteArray).await()
            val url = storageRef.downloadUrl.await().toString()
            // getOrThrow turns a failed profile update into an exception, so the caller gets a
            // failure even though the image is already uploaded.
            updateProfile(mapOf("qrCodeUrl" to url)).getOrThrow()
            Result.success(url)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Null when signed out. Otherwise the snapshot, which may be for a document that does not
     * exist.
     */
    suspend fun getUserProfile() = currentUser?.let { firestore.collection("users").document(it.uid).get().await() }

    // --- ATTENDANCE ---
    fun getAttendanceForDate(storeId: String, date: String) = 
        firestore.collection("workspace_attendance")
            .whereEqualTo("storeId", storeId)
            .whereEqualTo("date", date)

    /**
     * Works because the dates are zero-padded yyyy-MM-dd strings. The lexical range from
     * monthPrefix-01 to monthPrefix-31 covers every day of that month in any year.
     */
    fun getAttendanceForMonth(storeId: String, monthPrefix: String) = 
        firestore.collection("workspace_attendance")
            .whereEqualTo("storeId", storeId)
            .whereGreaterThanOrEqualTo("date", "$monthPrefix-01")
            .whereLessThanOrEqualTo("date", "$monthPrefix-31")

    /**
     * Any read error gives null, the same result a caller gets when no user is signed in to build
     * a query from.
     */
    suspend fun getAttendanceSettings(storeId: String) = try {
        firestore.collection("workspace_settings").document(storeId).get().await()
    } catch (e: Exception) { null }

    /**
     * Merge keeps settings keys that are not passed in.
     */
    suspend fun updateAttendanceSettings(storeId: String, settings: Map<String, Any>) = try {
        firestore.collection("workspace_settings").document(storeId)
            .set(settings, SetOptions.merge()).await()
        Result.success(Unit)
    } catch (e: Exception) { Result.failure(e) }

    /**
     * month is compared for exact equality, so it must use the same format as the stored records.
     */
    fun getPayrollRecords(storeId: String, month: String) = 
        firestore.collection("workspace_payroll")
            .whereEqualTo("storeId", storeId)
            .whereEqualTo("month", month)

    /**
     * Blank IDs or date give a failure without any write.
     */
    suspend fun markAttendanceManual(staffId: String, storeId: String, date: String, status: String, deduction: Double = 0.0, reason: String = "") = try {
        if (staffId.isBlank() || storeId.isBlank() || date.isBlank()) {
            Result.failure(Exception("Invalid data for attendance"))
        } else {
            // Shares the document key with saveBill's automatic marking, so a manual status
            // replaces "Present" for that day while keeping lastBillingTime.
            val attendanceId = "${storeId}_${staffId}_$date"
            val attendanceData = mapOf(
                "id" to attendanceId,
                "staffId" to staffId,
                "storeId" to storeId,
                "date" to date,
                "status" to status,
                "markedBy" to "manual",
                "deductionAmount" to deduction,
                "deductionReason" to reason,
                "updatedAt" to FieldValue.serverTimestamp()
            )
            firestore.collection("workspace_attendance").document(attendanceId)
                .set(attendanceData, SetOptions.merge()).await()
            Result.success(Unit)
        }
    } catch (e: Exception) { 
        // Only the message is logged, and the failure is returned to the caller.
        android.util.Log.e("BILL_SPEAK_REPO", "Attendance crash prevented: ${e.message}")
        Result.failure(e) 
    }

    /**
     * id is the composite storeId_staffId_date key used when the record was written.
     */
    suspend fun deleteAttendanceRecord(id: String) = try {
        firestore.collection("workspace_attendance").document(id).delete().await()
        Result.success(Unit)
    } catch (e: Exception) { Result.failure(e) }

    // --- STAFF MANAGEMENT ---
    
    fun getStaffInvites() = firestore.collection("staff_invites")
        .whereEqualTo("invitedBy", currentUser?.uid ?: "")
        .orderBy("createdAt", com.google.firebase.firestore.Query.Direction.DESCENDING)
    
    /**
     * Returns a live query for staff members belonging to a specific workspace.
     * *`storeId` might differ from `currentUser.uid` if `currentUser` is a staff member.*
     */
    fun getStaffMembers(storeId: String? = null) = firestore.collection("users")
        .whereEqualTo("role", "staff")
        .whereEqualTo("storeId", storeId ?: (currentUser?.uid ?: ""))

    /**
     * Duplicate checks run first: an existing invite from this inviter for the exact email, then
     * any users document with this email in the store. Either one fails without writing.
     */
    suspend fun inviteStaff(mobile: String, email: String, nickname: String, invitedBy: String, salary: Double = 0.0, isAgent: Boolean = false): Result<Unit> {
        return try {
            val existingInvites = firestore.collection("staff_invites")
                .whereEqualTo("email", email)
                .whereEqualTo("invitedBy", invitedBy)
                .get().await()
                
            if (!existingInvites.isEmpty) {
                return Result.failure(Exception("Invite already sent to this email"))
            }
            
            val existingStaff = firestore.collection("users")
                .whereEqualTo("email", email)
                .whereEqualTo("storeId", invitedBy)
                .get().await()
                
            // An admin's own storeId is their uid, so inviting the admin's own email is also
            // rejected here.
            if (!existingStaff.isEmpty) {
                return Result.failure(Exception("This user is already a staff member"))
            }

            if (isAgent) {
                // AGENTS BYPASS PENDING INVITES: Create staff entry directly
                val demoUid = "demo_${UUID.randomUUID().toString().take(8)}"
                val staffData = mapOf(
                    "uid" to demoUid,
                    "name" to nickname,
                    "nickname" to nickname,
                    "email" to email,
                    "mobile" to mobile.takeLast(10),
                    "role" to "staff", 
                    "storeId" to invitedBy, 
                    "status" to "active",
                    "monthlySalary" to salary,
                    "voiceBillingEnabled" to true, // ENABLED BY DEFAULT FOR AGENT
                    "joinedAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
                firestore.collection("users").document(demoUid).set(staffData).await()
            } else {
                // NORMAL FLOW: Insert staff_invites record
                val secureCode = UUID.randomUUID().toString().take(6).uppercase()
                val staffCode = "STF-$secureCode"
                
                val inviteData = mapOf(
                    "mobile" to mobile.takeLast(10),
                    "email" to email,
                    "nickname" to nickname,
                    "staffCode" to staffCode,
                    "monthlySalary" to salary,
                    "role" to "staff",
                    "status" to "active",
                    "invitedBy" to invitedBy,
                    "createdAt" to FieldValue.serverTimestamp()
                )
                // add() gives the invite a generated ID, which findStaffInvite returns for later
                // deletion.
                firestore.collection("staff_invites").add(inviteData).await()
            }
            
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun updateStaffStatus(uid: String, status: String): Result<Unit> {
        return try {
            firestore.collection("users").document(uid).update("status", status).await()
            Result.success(Unit)
        } catch (e: Exception) { Result.failure(e) }
    }

    suspend fun deleteStaff(uid: String): Result<Unit> {
        return try {
            firestore.collection("users").document(uid).delete().await()
            Result.success(Unit)
        } catch (e: Exception) { Result.failure(e) }
    }

    suspend fun deleteInvite(id: String): Result<Unit> {
        return try {
            firestore.collection("staff_invites").document(id).delete().await()
            Result.success(Unit)
        } catch (e: Exception) { Result.failure(e) }
    }

    /**
     * The document key is the yyyy-MM-dd string that saveBill writes.
     */
    fun getDailyAnalytics(storeId: String, date: String) = firestore.collection("users").document(storeId)
        .collection("analytics").document(date)

    /**
     * Documents are keyed by the sanitized item names from saveBill.
     */
    fun getItemAnalytics(storeId: String) = firestore.collection("users").document(storeId)
        .collection("item_analytics")

    /**
     * Scoped to one store, newest first, capped at limit documents.
     */
    fun getRecentBills(storeId: String, limit: Long = 50): com.google.firebase.firestore.Query = firestore.collection("bills")
        .whereEqualTo("storeId", storeId)
        .orderBy("timestamp", com.google.firebase.firestore.Query.Direction.DESCENDING)
        .limit(limit)

    fun searchBillsByName(storeId: String, query: String): com.google.firebase.firestore.Query {
        val q = query.lowercase()
        
        // Prefix search over customer name, bill ID, invoice file name and
        // customer phone within one store, combined in a single OR query.
        return firestore.collection("bills")
            .whereEqualTo("storeId", storeId)
            .where(
                Filter.or(
                    Filter.and(Filter.greaterThanOrEqualTo("customerNameLower", q), Filter.lessThanOrEqualTo("customerNameLower", q + "\uf8ff")),
                    Filter.and(Filter.greaterThanOrEqualTo("billIdLower", q), Filter.lessThanOrEqualTo("billIdLower", q + "\uf8ff")),
                    Filter.and(Filter.greaterThanOrEqualTo("invoiceFileNameLower", q), Filter.lessThanOrEqualTo("invoiceFileNameLower", q + "\uf8ff")),
                    Filter.and(Filter.greaterThanOrEqualTo("customerPhone", query), Filter.lessThanOrEqualTo("customerPhone", query + "\uf8ff"))
                )
            )
            .limit(100)
    }

    /**
     * Has no store filter, so it returns the newest bills across all stores the caller can read.
     */
    fun getRecentBills(limit: Long = 50): com.google.firebase.firestore.Query = firestore.collection("bills")
        .orderBy("timestamp", com.google.firebase.firestore.Query.Direction.DESCENDING)
        .limit(limit)

    /**
     * signOut runs synchronously, and currentUser is null right after it returns.
     */
    suspend fun logout() = auth.signOut()

    // --- REFERRAL LOGIC ---

    /**
     * VALIDATES ID AND RETURNS AGENT DATA
     * Looks up an active agent by its referral code.
     */
    suspend fun validateReferralCode(code: String): com.galrono.voice.models.Agent? {
        // A blank code returns null without a query.
        if (code.isBlank()) return null
        return try {
            // Codes are compared trimmed and uppercase, so " ab12 " matches the stored AB12, and
            // only agents with status "active" match.
            val cleanCode = code.trim().uppercase()
            val query = firestore.collection("agents")
                .whereEqualTo("referralCode", cleanCode)
                .whereEqualTo("status", "active")
                .get()
                .await()
            
            query.documents.firstOrNull()?.toObject(com.galrono.voice.models.Agent::class.java)
        } catch (e: Exception) {
            android.util.Log.e("REFERRAL_ERROR", "Error validating code: $code", e)
            null
        }
    }

    /**
     * Links an existing user to an agent's referral and increments the agent's install count.
     */
    private suspend fun linkReferralToExistingUser(uid: String, agent: com.galrono.voice.models.Agent) {
        // The user update and the install count commit together or not at all. Either update fails
        // if its document is missing, and the error is only logged.
        try {
            firestore.runTransaction { transaction ->
                val userRef = firestore.collection("users").document(uid)
                val agentRef = firestore.collection("agents").document(agent.agentId)
                
                // Assign referral
                transaction.update(userRef, mapOf(
                    "referredBy" to agent.agentId, 
                    "referralCode" to agent.referralCode,
                    "updatedAt" to FieldValue.serverTimestamp()
                ))
                transaction.update(agentRef, "totalInstalls", FieldValue.increment(1))
            }.await()
            android.util.Log.d("REFERRAL_DEBUG", "Successfully linked referral to existing user")
        } catch (e: Exception) {
            android.util.Log.e("REFERRAL_ERROR", "Failed to link existing user", e)
        }
    }
}
