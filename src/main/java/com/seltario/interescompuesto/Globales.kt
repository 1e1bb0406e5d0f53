/*
 * Holds the app's shared mutable state as top-level globals: user identity, point balances, the
 * ads flag, today's date and time, the request queue and late-bound views and sign-in clients.
 * Screens and the tests both read and write them directly, so a value set before an activity is
 * built is what that activity sees. Three helpers sit alongside: two stamp fecha and hora from the
 * current clock, and one shows the shared one-button alert layout.
 */
package com.seltario.interescompuesto

import android.app.Dialog
import android.content.Context
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.firebase.auth.FirebaseAuth
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

//Creamos el array global para guardar los datos de las operaciones
var arraydir: ArrayList<MiCalculo> = arrayListOf()

// Datos globales de la app, compartidos por pantallas y llamadas al servicio web
val url = "http://localhost:8090/"
val nombreApp = "INTERES COMPUESTO"
val idApp = "AP00000010"
const val TAG = "INTERES_COMPUESTO"
/**
 * LoginTest checks that pressing the Google login button starts the sign-in activity with this
 * request code.
 */
const val RC_SIGN_IN = 9001
val enPruebas = BuildConfig.DEBUG
val testBanner = "ca-app-pub-3940256099942544/6300978111"
val testIntersticial = "ca-app-pub-3940256099942544/1033173712"
val testReward = "ca-app-pub-3940256099942544/5224354917"

/**
 * CalculoTest sets this to an id the service does not know, and saving then shows error_guardar
 * and stores nothing.
 */
var id_user: String? = ""
var id_disp: String? = ""
var id_google = ""
var nombre_user = "USER"
var mail = ""
var photoUser = ""
var idioma = ""
var fecha = ""
var hora = ""
var json: JsonObjectRequest? = null
/**
 * Created lazily by the test helper escuchar when still null, so requests and test listeners share
 * one queue.
 */
var request: RequestQueue? = null
var numero_esferas = ""
var puntosActuales = 0
var puntosTotales = 0
var puntosGastados = 0
/**
 * Holds "SI" or "NO"; PrincipalTest shows that a Principal built while it is "NO" hides the
 * remove-ads drawer item.
 */
var publicidad = "SI"
var anunciosVistos = 0
var appsInstaladas = ""
var enlace: ArrayList<String> = arrayListOf()
var esferasPromocion = ""
var valorRecompensaBienvenida = 0
var valorRecompensaDiaria = 0
var idAnuncio = ""
var titulo = ""
var urlApp = ""
lateinit var monedas: TextView
lateinit var grid: RecyclerView
lateinit var auth: FirebaseAuth
lateinit var googleClient: GoogleSignInClient

fun obtenerFecha() {
    // Produces compact dates such as 20261217; Locale.US keeps ASCII digits whatever the device
    // locale is.
    fecha = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
}

fun obtenerHora() {
    hora = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
}

fun mostrarAviso(context: Context, titulo: String, subtitulo: String, contenido: String) {
    val dialog = Dialog(context)
    dialog.setContentView(R.layout.dialogo_aviso)
    dialog.findViewById<TextView>(R.id.tituloAlerta).text = titulo
    val sub = dialog.findViewById<TextView>(R.id.subtituloAlerta)
    sub.text = subtitulo
    // An empty subtitle is set to GONE, which also removes the space the row would take up.
    if (subtitulo == "") sub.visibility = View.GONE
    dialog.findViewById<TextView>(R.id.contenidoAlerta).text = contenido
    dialog.findViewById<Button>(R.id.acceptButton).setOnClickListener { dialog.dismiss() }
    dialog.show()
}

fun Traceo(context: Context, texto: String) {
    Log.d(TAG, "//TRACEO $texto")
}
