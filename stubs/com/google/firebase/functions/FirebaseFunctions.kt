// Stand-in for Cloud Functions for Firebase's callable client (FirebaseFunctions,
// HttpsCallableReference, HttpsCallableResult, FirebaseFunctionsException): Firebase's Android SDK
// is not served by the package registries reachable from this build. A call runs the matching
// callable of BillingBackend (the app's deployed billing functions, also a stand-in) and answers
// with a completed Task; failures carry a FirebaseFunctionsException.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.util.concurrent.ConcurrentHashMap

class FirebaseFunctions private constructor() {

    fun getHttpsCallable(name: String): HttpsCallableReference = HttpsCallableReference(name)

    companion object {
        private val instances = ConcurrentHashMap<String, FirebaseFunctions>()

        @JvmStatic
        fun getInstance(regionOrCustomDomain: String): FirebaseFunctions =
            instances.getOrPut(regionOrCustomDomain) { FirebaseFunctions() }
    }
}

class HttpsCallableReference internal constructor(private val name: String) {

    fun call(): Task<HttpsCallableResult> = call(null)

    fun call(data: Any?): Task<HttpsCallableResult> = try {
        Tasks.forResult(HttpsCallableResult(BillingBackend.call(name, data)))
    } catch (e: FirebaseFunctionsException) {
        Tasks.forException(e)
    }
}

class HttpsCallableResult internal constructor(val data: Any?)

/**
 * Holds only a message, such as "NOT_FOUND". The real FirebaseFunctionsException also carries a
 * Code, read by getCode(), and optional details.
 */
class FirebaseFunctionsException internal constructor(message: String) : FirebaseException(message)
