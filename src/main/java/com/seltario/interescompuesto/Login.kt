/*
 * Gates entry to the app behind three consent switches, then offers two ways in: Google sign-in
 * exchanged for a Firebase credential, or a session keyed to the device with no sign-in. The
 * signed-in path runs login(), then onActivityResult, then firebaseAuthWithGoogle, then iniciar.
 * The other path runs through a confirmation dialog into sinLogin. Both paths fill user fields
 * such as id_user and id_google before handing off. auth is assigned in onStart, which runs before
 * any button can be tapped, so the sign-in callbacks can rely on it.
 */
package com.seltario.interescompuesto

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.toolbox.Volley
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import java.util.Locale

class Login : AppCompatActivity() {

    /**
     * lateinit: it is bound in onCreate, and reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var progress: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)

        // ANDROID_ID is a per-device identifier, and sinLogin reuses it as the user id when nobody
        // signs in.
        id_disp = Settings.Secure.getString(this.contentResolver, Settings.Secure.ANDROID_ID)
        Log.d(TAG,"DISPOSITIVO - "+id_disp)
        // This stores only the language code, such as "es" for a Spanish locale, not the country.
        idioma = Locale.getDefault().language
        request = Volley.newRequestQueue(baseContext)

        val login = findViewById<Button>(R.id.login)
        val nologin = findViewById<Button>(R.id.nologin)
        val politicas = findViewById<Button>(R.id.verPoliticas)
        val privacidad = findViewById<androidx.appcompat.widget.SwitchCompat>(R.id.privacidad)
        val terminos =  findViewById<androidx.appcompat.widget.SwitchCompat>(R.id.terminos)
        val cookies =  findViewById<androidx.appcompat.widget.SwitchCompat>(R.id.cookies)

        progress = findViewById(R.id.progreso)

        // LEER POLÍTICAS
        politicas.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app-policies.example/application-policies/")))
        }

        // LOGIN CON GOOGLE
        login.setOnClickListener {
            // All three switches must be on. If any one is off, a warning shows and no sign-in
            // starts.
            if(privacidad.isChecked && terminos.isChecked && cookies.isChecked){
                login()
            }else{
                mostrarAviso(this, getString(R.string.error), "", getString(R.string.aviso_aceptar_politicas))
            }
        }

        // INICIO SIN LOGIN
        nologin.setOnClickListener {
            if(privacidad.isChecked && terminos.isChecked && cookies.isChecked){
                // The dialog asks for confirmation before entering without an account.
                val dialogo = Dialog(this)
                dialogo.setContentView(R.layout.dialogo_aviso)
                // Touching outside does not close it, so the user must press accept or cancel.
                dialogo.setCanceledOnTouchOutside(false)
                dialogo.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
                // A transparent window background lets the layout's own shape and background show
                // instead of the default dialog frame.
                dialogo.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialogo.window!!.attributes.windowAnimations = android.R.style.Animation_Dialog

                dialogo.findViewById<TextView>(R.id.tituloAlerta).text = getString(R.string.acceso_sin_login)
                // This notice has no subtitle, so that view is removed from the layout rather than
                // left blank.
                dialogo.findViewById<TextView>(R.id.subtituloAlerta).visibility = TextView.GONE
                dialogo.findViewById<TextView>(R.id.contenidoAlerta).text = getString(R.string.aviso_no_login)

                dialogo.findViewById<Button>(R.id.acceptButton).setOnClickListener {
                    sinLogin()
                }
                // The cancel button is shown explicitly, making this a two-choice dialog.
                dialogo.findViewById<Button>(R.id.cancelButton).visibility = Button.VISIBLE
                dialogo.findViewById<Button>(R.id.cancelButton).setOnClickListener {
                    dialogo.cancel()
                }
                dialogo.show()

            }else{
                mostrarAviso(this, getString(R.string.error), "", getString(R.string.aviso_aceptar_politicas))
            }
        }

    }

    // LOGIN GOOGLE
    fun login(){

        // requestIdToken with the web client id makes the returned account carry an ID token,
        // which firebaseAuthWithGoogle needs to build the Firebase credential.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        googleClient = GoogleSignIn.getClient(this, gso)
        val signInIntent = googleClient.signInIntent
        // The chosen account comes back in onActivityResult, matched by RC_SIGN_IN.
        startActivityForResult(signInIntent, RC_SIGN_IN)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // getResult throws ApiException when sign-in fails or is cancelled. That case is only
            // logged, so the screen stays as it was.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // Google Sign In was successful, authenticate with Firebase
                val account = task.getResult(ApiException::class.java)!!
                Log.d(TAG, "firebaseAuthWithGoogle:" + account.id)
                firebaseAuthWithGoogle(account.idToken!!)
            } catch (e: ApiException) {
                // Google Sign In failed
                Log.w(TAG, "Google sign in failed", e)
            }
        }
    }

    private fun firebaseAuthWithGoogle(idToken: String) {
        // Only the Google ID token is passed; the access token argument is null.
        val credential = GoogleAuthProvider.getCredential(idToken, null)
        // The listener is tied to this activity, so it is dropped if the activity stops before
        // completion.
        auth.signInWithCredential(credential)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    // Sign in success
                    Log.d(TAG, "signInWithCredential:success")
                    iniciar()
                } else {
                    // If sign in fails, display a message to the user.
                    Log.w(TAG, "signInWithCredential:failure", task.exception)
                    mostrarAviso(this, getString(R.string.error), "", getString(R.string.error_firebase))
                }
            }
    }

    /**
     * auth is refreshed on every start, so it is set before any click handler can reach
     * firebaseAuthWithGoogle or iniciar.
     */
    override fun onStart() {
        super.onStart()
        // Initialize Firebase Auth
        auth = Firebase.auth
    }

    fun iniciar() {
        // If currentUser is null, nothing happens and the user stays on this screen.
        val user = auth.currentUser
        if (user != null) {
            id_google = user.uid
            // toString on a missing name, photo or email yields the text "null", not an empty
            // value.
            nombre_user = user.displayName.toString()

            photoUser = user.photoUrl.toString()
            mail = user.email.toString()

            Traceo(this, "$id_google - $nombre_user")

            obtenerIdUser()
        }
    }

    fun sinLogin(){
        // The device id stands in as the user id, and id_google is cleared so no earlier Google
        // uid carries over.
        id_user = id_disp
        id_google = ""
        cargarDatosUser()
        historial("Sesion iniciada", nombreApp, "0")
    }

}
