/*
 * Drives a subscription screen through SubscriptionUiState values exposed as a read-only
 * StateFlow. Each public action launches a coroutine in viewModelScope that sets Loading or
 * Verifying, calls the repository, and maps its Result to CheckoutReady, Success or Error.
 * targetPlan records the plan chosen for a seat count before the request starts. Exceptions thrown
 * out of these coroutines also end in Error through one shared handler.
 */
package com.galrono.voice.utils

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel for managing subscription state
 */
class RazorpaySubscriptionViewModel(
    private val repository: RazorpayRepository = RazorpayRepository()
) : ViewModel() {

    /**
     * Only this class writes the mutable flow; observers read it through uiState.
     */
    private val _uiState = MutableStateFlow<SubscriptionUiState>(SubscriptionUiState.Idle)
    val uiState: StateFlow<SubscriptionUiState> = _uiState.asStateFlow()

    /**
     * Set synchronously before the repository call, so it holds the chosen plan even when the
     * request later fails.
     */
    private val _targetPlan = MutableStateFlow<RazorpayPlan?>(null)
    val targetPlan: StateFlow<RazorpayPlan?> = _targetPlan.asStateFlow()

    var lastSelectedSeats: Int = 1

    /**
     * Catches exceptions that escape a launched block rather than arriving wrapped in a Result,
     * and falls back to generic text when localizedMessage is null.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, exception ->
        Log.e("RAZORPAY_VM_ERROR", "Coroutine exception", exception)
        _uiState.value = SubscriptionUiState.Error(exception.localizedMessage ?: "An unexpected error occurred")
    }

    fun resetState() {
        // Verifying is left alone so an in-flight sync is not hidden behind Idle; every other
        // state, including Error and CheckoutReady, returns to Idle.
        if (_uiState.value !is SubscriptionUiState.Verifying) {
            _uiState.value = SubscriptionUiState.Idle
        }
    }

    fun startTrialSubscription(seats: Int) {
        // A count of 1 or less, including zero or negatives, gives ONE_SEAT; any larger count,
        // such as 5, gives UNLIMITED.
        val plan = SubscriptionPlans.getPlanForSeats(seats)
        _targetPlan.value = plan
        
        viewModelScope.launch(exceptionHandler) {
            _uiState.value = SubscriptionUiState.Loading
            val result = repository.createTrialSubscription(seats)
            
            // Only the first component, the subscription ID, is used.
            result.onSuccess { (subId, _) ->
                val price = if (seats <= 1) "₹118/mo" else "₹249/mo"
                val desc = if (seats <= 1) "Solo Terminal Plan ($price)" else "Unlimited Business Plan ($price)"
                Log.d("RazorpayDebug", "Subscription ID = $subId")
                _uiState.value = SubscriptionUiState.CheckoutReady(subId, desc)
            }.onFailure { e ->
                Log.e("SUBSCRIPTION_ERROR", "Failed to initiate subscription", e)
                _uiState.value = SubscriptionUiState.Error(e.message ?: "Failed to initiate subscription")
            }
        }
    }

    fun initiateUpgrade(seats: Int) {
        // Upgrades follow exactly the same path as a trial.
        startTrialSubscription(seats)
    }

    fun cancelSubscription() {
        viewModelScope.launch(exceptionHandler) {
            _uiState.value = SubscriptionUiState.Loading
            val result = repository.cancelSubscription()
            // A successful Result carrying false still ends in Error, with a fixed message.
            result.onSuccess { success ->
                if (success) {
                    Log.d("RazorpayDebug", "Subscription cancelled successfully in backend")
                    _uiState.value = SubscriptionUiState.Success
                } else {
                    Log.e("RazorpayDebug", "Subscription cancellation returned false success")
                    _uiState.value = SubscriptionUiState.Error("Failed to cancel: No active subscription found or already cancelled.")
                }
            }.onFailure { e ->
                Log.e("SUBSCRIPTION_ERROR", "Cancel failed", e)
                _uiState.value = SubscriptionUiState.Error(e.message ?: "Cancellation failed")
            }
        }
    }

    fun syncSubscription() {
        viewModelScope.launch(exceptionHandler) {
            // Verifying is the one state resetState will not overwrite, so it stays until the
            // result arrives.
            _uiState.value = SubscriptionUiState.Verifying
            val result = repository.syncSubscription()
            result.onSuccess {
                _uiState.value = SubscriptionUiState.Success
            }.onFailure {
                // The repository's error message is dropped in favour of fixed text.
                _uiState.value = SubscriptionUiState.Error("Subscription sync failed")
            }
        }
    }
}
