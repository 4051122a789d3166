// Stand-in for Firebase Authentication's FirebaseUser and GetTokenResult: Firebase's Android SDK
// is not served by the package registries reachable from this build. The user is read from the
// claims of the Google ID token it signed in with: sub -> uid, email, name -> displayName,
// phone_number -> phoneNumber.
package com.google.firebase.auth

import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

class FirebaseUser internal constructor(
    val uid: String,
    val email: String?,
    val displayName: String?,
    val phoneNumber: String?
) {
    /**
     * forceRefresh is ignored and the result holds no token, unlike Firebase, whose
     * GetTokenResult.getToken() gives the signed ID token.
     */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(GetTokenResult())

    internal companion object {
        /** The user a JWT names (its middle part is base64url JSON), or null if it names none. */
        fun fromIdToken(idToken: String?): FirebaseUser? {
            val parts = idToken?.split('.') ?: return null
            if (parts.size != 3) return null
            return try {
                val json = String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP), Charsets.UTF_8)
                val claims = JSONObject(json)
                fun claim(name: String) = if (claims.has(name) && !claims.isNull(name)) claims.getString(name) else null
                val uid = claim("sub")?.takeIf { it.isNotEmpty() } ?: return null
                FirebaseUser(uid, claim("email"), claim("name"), claim("phone_number"))
            } catch (e: Exception) {
                null
            }
        }
    }
}

class GetTokenResult internal constructor()
