/*
 * Closed set of subscription screen states: CheckoutReady carries an ID and description, Error
 * carries a message, and the rest carry no data.
 */
package com.galrono.voice.utils

sealed class SubscriptionUiState {
    object Idle : SubscriptionUiState()
    object Loading : SubscriptionUiState()
    data class CheckoutReady(
        val subscriptionId: String,
        val description: String
    ) : SubscriptionUiState()
    object Verifying : SubscriptionUiState()
    object Success : SubscriptionUiState()
    data class Error(val message: String) : SubscriptionUiState()
}
