// Stand-in for Google sign-in (play-services-auth), which signs in and out only through Google Play
// services on a device. The sign-in Intent goes to the host, and its result carries the account's
// Google ID token in the extra "idToken"; a result without one fails with ApiException.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import android.util.Base64
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

/** The claims of a Google ID token, a JWT: its middle part is base64url-encoded JSON. */
fun idTokenClaims(idToken: String) =
    JSONObject(String(Base64.decode(idToken.split(".")[1], Base64.URL_SAFE or Base64.NO_PADDING)))

object GoogleSignIn {
    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient(options)

    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val idToken = data?.getStringExtra("idToken")
            ?: return Tasks.forException(ApiException(Status.RESULT_CANCELED))
        return Tasks.forResult(GoogleSignInAccount(idToken))
    }
}

class GoogleSignInOptions private constructor(val serverClientId: String?) {
    class Builder(options: GoogleSignInOptions) {
        private var serverClientId = options.serverClientId
        fun requestIdToken(serverClientId: String) = apply { this.serverClientId = serverClientId }
        fun requestEmail() = this
        fun build() = GoogleSignInOptions(serverClientId)
    }

    companion object {
        val DEFAULT_SIGN_IN = GoogleSignInOptions(null)
    }
}

class GoogleSignInClient(private val options: GoogleSignInOptions) {
    val signInIntent: Intent
        get() = Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").putExtra("serverClientId", options.serverClientId)

    fun signOut(): Task<Void> = Tasks.forResult(null)
}

class GoogleSignInAccount(val idToken: String?) {
    val id: String?
        get() = runCatching { idTokenClaims(idToken!!).getString("sub") }.getOrNull()
}
