// Stand-in for Firebase Authentication's AuthCredential and GoogleAuthProvider: Firebase's Android
// SDK is not served by the package registries reachable from this build. A Google credential
// carries the Google ID token that FirebaseAuth.signInWithCredential reads the user from.
package com.google.firebase.auth

class AuthCredential internal constructor(internal val idToken: String?)

class GoogleAuthProvider private constructor() {
    companion object {
        /**
         * The access token is ignored here, unlike Firebase, which accepts either token.
         */
        @JvmStatic
        fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken)
    }
}
