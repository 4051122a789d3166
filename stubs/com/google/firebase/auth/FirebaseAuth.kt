// Stand-in for Firebase Authentication (FirebaseAuth, AuthResult): Firebase's Android SDK is not
// served by the package registries reachable from this build, so the app's calls land here.
// One instance per process. A Google credential signs in the user named by its ID token's own
// claims (the token's signature is not checked). Auth-state listeners are called once when added
// and after every sign-in and sign-out, posted to the main thread as the real SDK delivers them.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAuth private constructor() {

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners.add(listener)
        post(listener)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners.remove(listener)
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val user = FirebaseUser.fromIdToken(credential.idToken)
            ?: return Tasks.forException(FirebaseException("The supplied auth credential is malformed or has expired."))
        currentUser = user
        listeners.forEach { post(it) }
        // The result carries no user, unlike Firebase, whose AuthResult.getUser() returns the
        // signed-in user; the task here is also complete already.
        return Tasks.forResult(AuthResult())
    }

    fun signOut() {
        currentUser = null
        listeners.forEach { post(it) }
    }

    private fun post(listener: AuthStateListener) {
        Handler(Looper.getMainLooper()).post {
            if (listener in listeners) listener.onAuthStateChanged(this)
        }
    }

    companion object {
        private val default by lazy { FirebaseAuth() }

        @JvmStatic
        fun getInstance(): FirebaseAuth = default
    }
}

class AuthResult internal constructor()
