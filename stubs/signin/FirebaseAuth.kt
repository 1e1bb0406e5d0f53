// Stand-in for Firebase Auth, which no registry here serves. signInWithCredential signs in the user
// that the Google ID token names (its sub, name, email and picture claims); a token that cannot be
// read fails the Task.
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.auth.api.signin.idTokenClaims
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseUser(val uid: String, val displayName: String?, val email: String?, val photoUrl: Uri?)

class AuthResult(val user: FirebaseUser)

class AuthCredential(val idToken: String?)

object GoogleAuthProvider {
    fun getCredential(idToken: String?, accessToken: String?) = AuthCredential(idToken)
}

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = try {
        val claims = idTokenClaims(credential.idToken!!)
        val user = FirebaseUser(claims.getString("sub"), claims.optString("name", null),
            claims.optString("email", null), claims.optString("picture", null)?.let(Uri::parse))
        currentUser = user
        Tasks.forResult(AuthResult(user))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()
        fun getInstance() = instance
    }
}
