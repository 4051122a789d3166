/*
 * Wraps three Firebase callable functions in the asia-southeast1 region for subscription billing,
 * returning Result values rather than throwing. Each method requires a signed-in Firebase user,
 * force-refreshes its ID token, invokes the callable, then reads fields from a map-shaped
 * response. A missing user, a thrown error or a malformed response all end up as Result.failure or
 * a false flag.
 */
package com.galrono.voice.utils

import kotlinx.coroutines.tasks.await

class RazorpayRepository {

    /**
     * On success yields the new subscription ID paired with the amount in major currency units.
     */
    suspend fun createTrialSubscription(seats: Int): Result<Pair<String, Double>> {
        return try {
            // Force refresh of the ID token before calling the backend
            val user = com.google.firebase.auth.FirebaseAuth.getInstance().currentUser
                ?: return Result.failure(Exception("UNAUTHENTICATED"))
            // Passing true forces a token refresh; a refresh error is caught below and returned as
            // a failure.
            user.getIdToken(true).await() 

            val functions = com.google.firebase.functions.FirebaseFunctions.getInstance("asia-southeast1")
            
            // Custom plans are billed per seat; fixed plans use a quantity of 1
            val plan = SubscriptionPlans.getPlanForSeats(seats)
            // Example: a CUSTOM plan for 12 seats sends quantity 12, while any other tier sends 1
            // whatever the seat count.
            val quantity = if (plan.tier == "CUSTOM") seats else 1
            
            val data = mapOf(
                "planId" to plan.planId,
                "quantity" to quantity,
                "seats" to seats
            )
            
            android.util.Log.d("RazorpayDebug", "Calling createTrialSubscription with data: $data")
            
            val result = functions
                .getHttpsCallable("createTrialSubscription")
                .call(data)
                .await()

            val map = result.data as? Map<*, *>
            // A missing or non-string ID makes the whole call fail below, even if an amount came
            // back.
            val subId = map?.get("subscriptionId") as? String 
            // Amount arrives in the smallest currency unit
            val amount = (map?.get("amount") as? Number)?.toDouble() ?: 100.0
            
            if (subId != null) {
                // Example: an amount of 49900 becomes 499.0; the 100.0 fallback becomes 1.0.
                Result.success(subId to (amount / 100.0))
            } else {
                Result.failure(Exception("Invalid response"))
            }
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    suspend fun cancelSubscription(): Result<Boolean> {
        return try {
            android.util.Log.d("RazorpayDebug", "Repository: Requesting subscription cancellation")
            val user = com.google.firebase.auth.FirebaseAuth.getInstance().currentUser
                ?: return Result.failure(Exception("UNAUTHENTICATED"))
            user.getIdToken(true).await()
            
            val functions = com.google.firebase.functions.FirebaseFunctions.getInstance("asia-southeast1")
            val result = functions.getHttpsCallable("cancelSubscription").call().await()
            
            val data = result.data as? Map<*, *>
            // A missing, null or non-boolean success field reads as false, yet is still returned
            // as Result.success(false), so callers must check the value.
            val success = data?.get("success") as? Boolean == true
            
            android.util.Log.d("RazorpayDebug", "Repository: Cancel result success = $success")
            Result.success(success)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    suspend fun syncSubscription(): Result<Boolean> {
        return try {
            val user = com.google.firebase.auth.FirebaseAuth.getInstance().currentUser
                ?: return Result.failure(Exception("UNAUTHENTICATED"))
            user.getIdToken(true).await()
            
            val functions = com.google.firebase.functions.FirebaseFunctions.getInstance("asia-southeast1")
            val result = functions.getHttpsCallable("syncSubscription").call().await()
            
            val data = result.data as? Map<*, *>
            // Same reading as in cancelSubscription.
            val success = data?.get("success") as? Boolean == true
            Result.success(success)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }
}
