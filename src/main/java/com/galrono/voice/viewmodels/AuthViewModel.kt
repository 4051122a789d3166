/*
 * Drives sign-in and session handling for the UI through three state flows: auth state, the
 * current user profile and the agent verification error. A Firebase auth state listener registered
 * at construction carries most of the control flow. For a signed-in user it starts a profile
 * subscription and asks the repository to initialize the user, then maps the returned role to
 * Authenticated or AwaitingAgentVerification. For a null user it stops the profile and returns to
 * Idle. Sign-in only sets Loading and reports failures, leaving success to the listener, and a
 * stored referral code is used by the next initialization.
 */
package com.galrono.voice.viewmodels

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galrono.voice.models.AppUser
import com.galrono.voice.repository.FirebaseRepository
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest

class AuthViewModel(
    private val repository: FirebaseRepository = FirebaseRepository()
) : ViewModel() {

    private val auth: FirebaseAuth = FirebaseAuth.getInstance()
    
    /**
     * Turns uncaught failures from coroutines launched with this handler, such as repository
     * errors in logout or updateProfile, into Error state. The lambda runs only after
     * construction, so reading _authState declared below is fine.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        Log.e("AUTH_VM_ERROR", "Coroutine exception", throwable)
        _authState.value = AuthState.Error(throwable.localizedMessage ?: "An unexpected error occurred")
    }

    sealed class AuthState {
        object Idle : AuthState() // Form is shown
        object Loading : AuthState() // Auth request is being processed OR session is restoring
        data class Authenticated(
            val role: String
        ) : AuthState()
        object AwaitingAgentVerification : AuthState()
        data class Error(val message: String) : AuthState()
    }

    /**
     * Starts as Loading rather than Idle, so the listener's null-user branch waits for a persisted
     * session to restore before showing the login form.
     */
    private val _authState = MutableStateFlow<AuthState>(AuthState.Loading)
    val authState = _authState.asStateFlow()

    private val _currentUserProfile = MutableStateFlow<AppUser?>(null)
    val currentUserProfile = _currentUserProfile.asStateFlow()
    
    private val _agentVerificationError = MutableStateFlow<String?>(null)
    val agentVerificationError = _agentVerificationError.asStateFlow()

    /**
     * Kept so onCleared can remove the exact instance that was registered.
     */
    private var authListener: FirebaseAuth.AuthStateListener? = null
    /**
     * Only one profile collector should write _currentUserProfile, so startProfileListener cancels
     * this job before launching a new one.
     */
    private var profileJob: Job? = null
    private var pendingReferralCode: String? = null

    init {
        monitorAuthState()
    }

    override fun onCleared() {
        super.onCleared()
        // FirebaseAuth.getInstance() is a process-wide instance, so without removal it would keep
        // holding this listener and the view model.
        authListener?.let { auth.removeAuthStateListener(it) }
    }

    fun signInWithGoogle(idToken: String) {
        val credential = GoogleAuthProvider.getCredential(idToken, null)
        signInWithCredential(credential)
    }

    private fun signInWithCredential(credential: AuthCredential) {
        _authState.value = AuthState.Loading // Force loading on new sign-in attempt
        // An empty success branch is enough here: the auth listener sees the new user and sets the
        // final state.
        auth.signInWithCredential(credential).addOnCompleteListener {
            if (it.isSuccessful) {
                // SUCCESS: The listener will pick this up and handle redirection
            } else {
                val msg = it.exception?.message ?: "Login failed"
                _authState.value = AuthState.Error(msg)
            }
        }
    }

    private fun monitorAuthState() {
        authListener = FirebaseAuth.AuthStateListener { firebaseAuth ->
            val user = firebaseAuth.currentUser
            if (user != null) {
                Log.d("AUTH_DEBUG", "User Authenticated: ${user.uid}")
                // The listener may fire more than once for the same user, and each time it
                // restarts the profile subscription and reruns initialization.
                startProfileListener(user.uid)
                viewModelScope.launch(exceptionHandler) {
                    try {
                        val role = repository.checkAndInitializeUser(pendingReferralCode)
                        // Cleared after both success and failure, so a referral code is offered to
                        // at most one initialization attempt.
                        pendingReferralCode = null // Clear after use
                        // Only the exact role string "awaiting_verification" leads to agent
                        // verification; any other returned role becomes Authenticated.
                        if (role == "awaiting_verification") {
                            _authState.value = AuthState.AwaitingAgentVerification
                        } else {
                            _authState.value = AuthState.Authenticated(role)
                        }
                    } catch (e: Exception) {
                        Log.e("AUTH_DEBUG", "Error initializing user", e)
                        _authState.value = AuthState.Error(e.localizedMessage ?: "Initialization failed")
                        pendingReferralCode = null // Clear on failure
                    }
                }
            } else {
                Log.d("AUTH_DEBUG", "User Signed Out or session not yet restored")
                // Any state other than Loading, for example after signing out from Authenticated,
                // goes to Idle at once.
                if (_authState.value != AuthState.Loading) {
                    stopProfileListener()
                    _authState.value = AuthState.Idle
                } else {
                    // Give Firebase a moment to restore persistent session before showing login
                    viewModelScope.launch(exceptionHandler) {
                        delay(500)
                        // Checks again after 500 ms. If a restored session arrived in the
                        // meantime, the signed-in branch has already taken over and nothing is
                        // done here.
                        if (auth.currentUser == null) {
                            stopProfileListener()
                            _authState.value = AuthState.Idle
                        }
                    }
                }
            }
        }
        auth.addAuthStateListener(authListener!!)
    }

    fun verifyAgentId(agentId: String) {
        // On failure the state returns to AwaitingAgentVerification with the message in
        // agentVerificationError, so the verification screen stays up and can show it.
        _authState.value = AuthState.Loading
        _agentVerificationError.value = null
        viewModelScope.launch(exceptionHandler) {
            val result = repository.verifyAndLinkAgent(agentId)
            if (result.isSuccess) {
                _authState.value = AuthState.Authenticated(result.getOrThrow())
            } else {
                _authState.value = AuthState.AwaitingAgentVerification
                _agentVerificationError.value = result.exceptionOrNull()?.message ?: "Verification failed"
            }
        }
    }

    fun resetToIdle() {
        _authState.value = AuthState.Idle
        _agentVerificationError.value = null
        // The state is set before signOut. The listener then sees a null user while not in
        // Loading, so it stops the profile and sets Idle again.
        auth.signOut()
    }

    fun setReferralCode(code: String) {
        // Normalized but not validated, for example " ab12 " becomes "AB12", unlike
        // validateAndSetReferral.
        pendingReferralCode = code.trim().uppercase()
    }

    private fun startProfileListener(uid: String) {
        profileJob?.cancel()
        profileJob = viewModelScope.launch(exceptionHandler) {
            repository.getUserProfileFlow(uid)
                .transformLatest { user ->
                    if (user?.role == "staff" && !user.storeId.isNullOrEmpty() && user.storeId != uid) {
                        // Staff sub-account: Merge feature flags and businessName from owner's profile
                        emitAll(repository.getUserProfileFlow(user.storeId).map { ownerUser ->
                            user.copy(
                                staffManagementEnabled = ownerUser?.staffManagementEnabled ?: user.staffManagementEnabled,
                                voiceBillingEnabled = ownerUser?.voiceBillingEnabled ?: user.voiceBillingEnabled,
                                smartPricingEnabled = ownerUser?.smartPricingEnabled ?: user.smartPricingEnabled,
                                businessName = ownerUser?.businessName ?: user.businessName
                            )
                        })
                    } else {
                        // Non-staff profiles, including null, pass through unchanged.
                        emitAll(kotlinx.coroutines.flow.flowOf(user))
                    }
                }
                .collect { user ->
                    Log.d("DATABASE_SYNC", "Profile Update Detected for $uid: Status=${user?.subscriptionStatus}")
                    _currentUserProfile.value = user
                }
        }
    }

    private fun stopProfileListener() {
        profileJob?.cancel()
        // Cleared after cancelling so the UI sees no profile once signed out.
        _currentUserProfile.value = null
    }

    fun dismissTrialPopup() {
        viewModelScope.launch(exceptionHandler) {
            // The uid is read when the coroutine runs, and nothing is sent if no profile has
            // loaded.
            _currentUserProfile.value?.uid?.let { uid ->
                repository.markTrialPopupSeen(uid)
            }
        }
    }

    fun logout() {
        viewModelScope.launch(exceptionHandler) {
            // Sets no state itself, so any move to Idle must come from the auth listener.
            repository.logout()
        }
    }

    fun updateProfile(data: Map<String, Any?>) {
        viewModelScope.launch(exceptionHandler) {
            repository.updateProfile(data)
        }
    }

    fun updateStaffManagement(enabled: Boolean) {
        viewModelScope.launch(exceptionHandler) {
            // Each toggle writes one field, and failures end up in Error state through the shared
            // handler.
            repository.updateProfile(mapOf("staffManagementEnabled" to enabled))
        }
    }

    fun updateVoiceBilling(enabled: Boolean) {
        viewModelScope.launch(exceptionHandler) {
            repository.updateProfile(mapOf("voiceBillingEnabled" to enabled))
        }
    }

    fun updateSmartPricing(enabled: Boolean) {
        viewModelScope.launch(exceptionHandler) {
            repository.updateProfile(mapOf("smartPricingEnabled" to enabled))
        }
    }

    suspend fun uploadQRImage(byteArray: ByteArray) {
        // Runs in the caller's coroutine, so getOrThrow rethrows a failed upload to the caller
        // instead of the shared handler.
        repository.uploadQRImage(byteArray).getOrThrow()
    }

    suspend fun validateAndSetReferral(code: String): Boolean {
        // A blank code clears any pending code and counts as valid.
        if (code.isBlank()) {
            pendingReferralCode = null
            return true
        }
        // The trimmed, uppercased code is stored only when the repository returns an agent, and
        // the result reports whether it did. For example " x1 " is looked up as "X1".
        val agent = repository.validateReferralCode(code.trim().uppercase())
        if (agent != null) {
            pendingReferralCode = code.trim().uppercase()
        }
        return agent != null
    }
}
