/*
 * Talks to a remote PHP web service through Volley GET requests to identify the user, load or
 * create their account, and grant welcome and daily rewards in points. Results are kept in shared
 * top-level properties such as id_user, id_google and puntosActuales. Startup runs obtenerIdUser,
 * whose response calls cargarDatosUser. That either creates the user, offers to link a device
 * account with a Google one, or goes straight to controlAnuncios and recompensaBienvenida, which
 * opens Principal. Each URL is built from those properties when the function is called, so they
 * must be assigned first. Responses arrive later on the callback, and the callbacks that read data
 * take the first row of a named JSON array.
 */
package com.seltario.interescompuesto

import android.R.style.Animation_Dialog
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.TextView
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONArray
import org.json.JSONException

// OBTENER Y CARGAR LOS DATOS DEL USUARIO EN LA APP
fun Context.obtenerIdUser() {
    obtenerFecha()
    // Only spaces are escaped as %20; any other reserved character in id_google goes into the
    // query unchanged.
    val url = ("${url}wsObtenerId.php?uid=${id_google}").replace(" ", "%20")
    println("//TRACEO obtenerIdUser URL --> ${url}")
    json = JsonObjectRequest(Request.Method.GET, url, null, { response ->
        val array = response.optJSONArray("usuarios")!!
        // An empty usuarios array makes getJSONObject(0) throw; the JSONException is only printed,
        // so cargarDatosUser is not reached and no session is recorded.
        try {
            val `object` = array.getJSONObject(0)
            println("//TRACEO REGISTROS APPS --> ${array.length()}")
            // The service answers with id "0" when no account exists for the Google uid. The
            // device id is then used instead, so a user with no Google match continues as id_disp.
            if (`object`.getString("id") != "0") {
                id_user = array.getJSONObject(0).getString("id")
                Log.d(TAG, "ID_USER: $id_user")
            } else {
                id_user = id_disp
            }
            // cargarDatosUser reads id_user when it builds its URL, so id_user has to be assigned
            // before this call.
            cargarDatosUser()
            historial("Sesion iniciada", nombreApp, "0")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }) { error -> println("//TRACEO ERROR obtenerIdUser --> ${error.message}") }
    // The request is queued only when request is non-null; otherwise nothing is sent and no
    // callback runs.
    request?.add(json)
}

fun Context.cargarDatosUser() {
    val url = ("${url}wsExisteUsuario.php?id=${id_user}").replace(" ", "%20")
    println("//TRACEO cargarDatosUser URL --> ${url}")
    json = JsonObjectRequest(Request.Method.GET, url, null, { response ->
        val array = response.optJSONArray("usuarios")!!
        try {
            val `object` = array.getJSONObject(0)
            // An id of "0" means no record exists for id_user. When signed in with Google, the new
            // account is keyed by the Google id rather than the device id.
            if (`object`.getString("id") == "0") {
                if (id_google != "") {
                    id_user = id_google
                }
                crearUsuario()
            } else {
                // numero_esferas keeps the text form of the same points value as puntosActuales.
                numero_esferas = `object`.getInt("puntos").toString()
                puntosActuales = `object`.getInt("puntos")
                puntosTotales = `object`.getInt("puntosTotales")
                puntosGastados = `object`.getInt("puntosGastados")
                publicidad = `object`.getString("publicidadInteresCompuesto")
                val uid = `object`.getString("uid")
                // This case is a record without a linked uid, a signed-in Google user, and an
                // id_user that is not the Google id, meaning a device account was loaded. For
                // example, id_user "d1", id_google "g1" and uid "" show the dialog.
                if (uid == "" && id_google != "" && id_user != id_google) {
                    val dialog = Dialog(this)
                    dialog.setContentView(R.layout.dialogo_aviso)
                    dialog.setCanceledOnTouchOutside(false)
                    dialog.window!!.setLayout(MATCH_PARENT, WRAP_CONTENT)
                    dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    dialog.window!!.attributes.windowAnimations = Animation_Dialog
                    dialog.findViewById<TextView>(R.id.tituloAlerta).text =
                        getString(R.string.acceso_google)
                    dialog.findViewById<TextView>(R.id.subtituloAlerta).visibility =
                        View.GONE
                    dialog.findViewById<TextView>(R.id.contenidoAlerta).text =
                        getString(R.string.aviso_acceso_google)
                    val acceptButton: Button = dialog.findViewById(R.id.acceptButton)
                    acceptButton.text = getString(R.string.vincular_datos)
                    acceptButton.setBackgroundColor(resources.getColor(R.color.light_blue_color))
                    // Linking sends the device id and Google id to migrarUsuario, then continues
                    // at once with controlAnuncios and recompensaBienvenida without waiting for
                    // the migration response.
                    acceptButton.setOnClickListener {
                        dialog.dismiss()
                        migrarUsuario()
                        controlAnuncios()
                        recompensaBienvenida()
                    }
                    val cancelButton: Button = dialog.findViewById(R.id.cancelButton)
                    cancelButton.text = getString(R.string.usuario_nuevo)
                    cancelButton.setBackgroundColor(resources.getColor(R.color.light_blue_color))
                    cancelButton.visibility = View.VISIBLE
                    // Declining the link starts a fresh account under the Google id, leaving the
                    // device record as it is.
                    cancelButton.setOnClickListener {
                        dialog.dismiss()
                        id_user = id_google
                        crearUsuario()
                    }
                    // Tapping outside is blocked, but back still cancels. Cancelling signs out of
                    // Firebase auth and the Google client, and the Google fields are cleared only
                    // once sign-out completes.
                    dialog.setOnCancelListener {
                        auth.signOut()
                        googleClient.signOut().addOnCompleteListener { task ->
                            id_google = ""
                            mail = ""
                            photoUser = ""
                            nombre_user = "USER"
                        }
                    }
                    dialog.show()
                } else if (uid != "" && uid != id_google && id_google != "") {
                    id_user = id_google
                    crearUsuario()
                } else {
                    controlAnuncios()
                    recompensaBienvenida()
                }
            }
        } catch (exception: JSONException) {
            exception.printStackTrace()
        }
    }) { error -> println("//TRACEO ERROR cargarDatosUser --> ${error.message}") }
    request?.add(json)
}

fun Context.crearUsuario() {
    // Does nothing when id_user is empty. The counters are zeroed before the request, so if the
    // request fails they remain at zero.
    if (id_user != "") {
        numero_esferas = ""
        puntosActuales = 0
        puntosTotales = 0
        puntosGastados = 0
        publicidad = "SI"
        // Only the alias goes through Uri.encode; the other parameters get the space replacement
        // alone.
        val url =
            ("${url}wsNuevoUsuario.php?id=${id_user}&alias=${Uri.encode(nombre_user)}&idioma=${idioma}&app=COMPOUNDINTEREST").replace(
                " ",
                "%20"
            )
        println("//TRACEO crearUsuario URL --> ${url}")
        json = JsonObjectRequest(Request.Method.GET, url, null, { response ->
            val array = response.optJSONArray("usuarios")!!
            try {
                val `object` = array.getJSONObject(0)
                // When the service returns id "0", the zeroed counters set above are kept.
                if (`object`.getString("id") != "0") {
                    puntosActuales = `object`.getInt("puntos")
                    puntosTotales = `object`.getInt("puntosTotales")
                    puntosGastados = `object`.getInt("puntosGastados")
                }
                controlAnuncios()
                recompensaBienvenida()
                // historial is queued after controlAnuncios and recompensaBienvenida, and all
                // three use the id_user set before creation.
                historial("Usuario creado", nombreApp, "0")
            } catch (exception: JSONException) {
                exception.printStackTrace()
            }
        }) { error -> println("//TRACEO ERROR crearUsuario --> ${error.message}") }
        request?.add(json)
    }
}

fun usuarioDeOtraApp() {
    val url = ("${url}wsUsuarioOtrasApp.php?idUser=${id_user}&idApp=${idApp}").replace(" ", "%20")
    println("//TRACEO usuarioDeOtraApp URL --> ${url}")
    json = JsonObjectRequest(Request.Method.GET, url, null, { response ->
        val array = response.optJSONArray("usuarios")!!
        try {
            val jsonObject = array.getJSONObject(0)
            // Logs the count(idUser) column read from the first row.
            println("//TRACEO USUARIO OTRA APP --> ${jsonObject.getString("count(idUser)")}")
            if (jsonObject.getString("count(idUser)") == "1") {
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }) { error -> println("//TRACEO ERROR usuarioDeOtraApp --> ${error.message}") }
    request?.add(json)
}

/**
 * Sends the three local counters as they are now; the response body is ignored.
 */
fun actualizarPuntos() {
    val url =
        ("${url}wsActualizarPuntos.php?idUser=${id_user}&puntos=${puntosActuales}&puntosGastados=${puntosGastados}&puntosTotales=${puntosTotales}").replace(
            " ",
            "%20"
        )
    println("//TRACEO actualizarPuntos URL --> ${url}")
    json = JsonObjectRequest(Request.Method.GET, url, null, { response ->
    }) { error -> println("//TRACEO ERROR actualizarPuntos --> ${error.message}") }
    request?.add(json)
    // numero_esferas is updated right after queueing, before the server answers, so the display
    // follows the local value whether or not the update succeeds.
    numero_esferas = puntosActuales.toString()
    println("//TRACEO ESFERAS --> $numero_esferas")
}

fun controlAnuncios() {
    val url = ("${url}wsControlAnuncios.php?idUser=${id_user}&idApp=${idApp}&fecha=${fecha}").replace(
        " ",
        "%20"
    )
    println("//TRACEO controlAnuncios URL --> ${url}")
    json = JsonObjectRequest(Request.Method.GET, url, null, { response ->
        val array = response.optJSONArray("anuncios")
        try {
            val `object` = array.getJSONObject(0)
            // An idUser of "0" means no advertising row exists for this user, app and date, so
            // anunciosVistos keeps its previous value.
            if (`object`.getString("idUser") != "0") {
                anunciosVistos = `object`.getInt("anunciosVistos")
            }
        } catch (exception: JSONException) {
            exception.printStackTrace()
        }
    }) { error -> println("//TRACEO ERROR controlAnuncios --> ${error.message}") }
    request?.add(json)
}

fun appsInstaladasUser() {
    val url =
        ("${url}wsConsultarAppsUsuario.php?idioma=${idioma}&idUser=${id_user}").replace(" ", "%20")
    println("//TRACEO appsInstaladasUser URL --> ${url}")
    json = JsonObjectRequest(Request.Method.GET, url, null, { response ->
        val array = response.optJSONArray("resumen")!!
        try {
            val `object` = array.getJSONObject(0)
            println("//TRACEO REGISTROS APPS --> ${array.length()}")
            if (array.length() > 0) {
                for (i in 0 until array.length()) {
                    val jsonObject = array.getJSONObject(i)
                    // Each id is wrapped in # markers and appended without clearing the string
                    // first. Ids 3 and 7 give "#3##7#", and a second call appends them again.
                    appsInstaladas += "#${jsonObject.getString("idApp")}#"
                }
                println("//TRACEO APPS INTALADAS --> $appsInstaladas")
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
    ) { error -> println("//TRACEO ERROR appsInstaladasUser --> ${error.message}") }
    request?.add(json)
}

fun migrarUsuario() {
    val url = ("${url}wsMigrarUsuario.php?id=${id_user}&uid=${id_google}").replace(" ", "%20")
    println("//TRACEO  migrarUsuario URL : $url")
    // Fire-and-forget: the response is ignored and errors are only printed.
    json = JsonObjectRequest(Request.Method.GET, url, null, { response -> }
    ) { error -> println("//TRACEO ERROR migrarUsuario : ${error.message}") }
    request?.add(json)
}

fun Context.recompensaBienvenida() {
    obtenerFecha()
    val url = ("${url}wsConsultarApps.php?idioma=${idioma}").replace(" ", "%20")
    println("//TRACEO recompensaBienvenida URL --> ${url}")
    enlace.clear()
    json = JsonObjectRequest(Request.Method.GET, url, null, { response ->
        val array = response.optJSONArray("apps") ?: JSONArray()
        try {
            val `object` = array.getJSONObject(0)
            println("//TRACEO REGISTROS APPS --> ${array.length()}")
            if (array.length() > 0) {
                for (i in 0 until array.length()) {
                    val jsonObject = array.getJSONObject(i)
                    // Only the row whose idApp matches this app sets the reward, using
                    // esferasPromocion while a promotion is on. If no row matches,
                    // valorRecompensaBienvenida keeps its previous value.
                    if (jsonObject.getString("idApp") == idApp) {
                        if (jsonObject.getString("promocion") == "SI") {
                            esferasPromocion = jsonObject.getString("esferasPromocion")
                            valorRecompensaBienvenida = esferasPromocion.toInt()
                        } else {
                            valorRecompensaBienvenida = jsonObject.getString("esferas").toInt()
                        }
                    }
                }
                // Principal is started after the loop whenever the array has rows, even if none
                // matched idApp.
                startActivity(Intent(this, Principal::class.java))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }) { error ->
        println(
            "//TRACEO ERROR recompensaBienvenida --> ${error.message}"
        )
    }
    request?.add(json)
}

/**
 * The receiver must be an Activity whose layout contains barMonedas, since the coin bar is updated
 * through findViewById.
 */
fun Activity.recibirRecompensaDiaria() {
    obtenerFecha()
    val url = ("${url}wsConsultarRecompensaDiaria.php?idUser=${id_user}&idApp=${idApp}&fecha=${fecha}").replace(
        " ",
        "%20"
    )
    println("//TRACEO recompensaDiaria URL --> ${url}")
    json = JsonObjectRequest(Request.Method.GET, url, null, { response ->
        val array = response.optJSONArray("resultado")!!
        try {
            val `object` = array.getJSONObject(0)
            println("//TRACEO CONTADOR DE RECOMPENSA DIARIA --> ${`object`.getInt("count(*)")}")
            // A count of 0 means no daily reward was recorded for this user, app and date, so the
            // reward is granted once per date.
            if (`object`.getInt("count(*)") == 0) {
                valorRecompensaDiaria = 15
                // A fixed 15 points are added to both current and total. For example, 100 current
                // and 250 total become 115 and 265.
                puntosActuales += 15
                puntosTotales += 15
                findViewById<TextView>(R.id.barMonedas).text =
                    puntosActuales.toString()
                val dialog = Dialog(this)
                dialog.window!!.setLayout(MATCH_PARENT, WRAP_CONTENT)
                dialog.window!!.attributes.windowAnimations = Animation_Dialog
                dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialog.setCancelable(true)
                dialog.setContentView(R.layout.dialogo_bienvenida)
                dialog.findViewById<TextView>(R.id.txt_titulo_dialogo_bienvenida).text =
                    getString(R.string.recompensa)
                dialog.findViewById<TextView>(R.id.txt_desc_dialogo_bienvenida).text =
                    getString(R.string.recompensa_diaria)
                dialog.findViewById<TextView>(R.id.txt_bienvenida_cantidad).text =
                    valorRecompensaDiaria.toString()
                val close: Button = dialog.findViewById(R.id.bt_bienvenida_ok)
                close.setOnClickListener { dialog.dismiss() }
                dialog.show()
                // Points are pushed first, then the claim is recorded so the next query for this
                // date counts 1. Both run while the dialog is showing.
                actualizarPuntos()
                actualizarRecompensaDiaria(valorRecompensaDiaria.toString())
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
    ) { error -> println("//TRACEO ERROR recompensaDiaria --> ${error.message}") }
    request?.add(json)
}

fun Activity.recibirRecompensaBienvenida() {
    obtenerFecha()
    // The query has no date, so the welcome reward counts as claimed once per user and app.
    val url = ("${url}wsConsultarRecompensaBienvenida.php?idUser=${id_user}&idApp=${idApp}").replace(
        " ",
        "%20"
    )
    println("//TRACEO recompensaBienvenida URL --> ${url}")
    enlace.clear()
    json = JsonObjectRequest(Request.Method.GET, url, null, { response ->
        val array = response.optJSONArray("resultado")!!
        try {
            val `object` = array.getJSONObject(0)
            println("//TRACEO CONTADOR DE RECOMPENSA DIARIA --> ${`object`.getInt("count(*)")}")
            if (`object`.getInt("count(*)") == 0) {
                // The amount comes from valorRecompensaBienvenida, which recompensaBienvenida sets
                // from the apps list. It must have run first for the amount to reflect this app.
                puntosActuales += valorRecompensaBienvenida
                puntosTotales += valorRecompensaBienvenida
                numero_esferas = puntosActuales.toString()
                println("//TRACEO ESFERAS --> $numero_esferas")
                findViewById<TextView>(R.id.barMonedas).text = numero_esferas
                val dialog = Dialog(this)
                dialog.window!!.setLayout(MATCH_PARENT, WRAP_CONTENT)
                dialog.window!!.attributes.windowAnimations = Animation_Dialog
                dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialog.setCancelable(true)
                dialog.setContentView(R.layout.dialogo_bienvenida)
                dialog.findViewById<TextView>(R.id.txt_bienvenida_cantidad).text =
                    valorRecompensaBienvenida.toString()
                val close: Button = dialog.findViewById(R.id.bt_bienvenida_ok)
                close.setOnClickListener { dialog.dismiss() }
                dialog.show()
                // The claim uses the same amount shown in the dialog, so the record matches what
                // was added.
                actualizarPuntos()
                actualizarRecompensaBienvenida(valorRecompensaBienvenida.toString())
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
    ) { error -> println("//TRACEO ERROR recompensaBienvenida --> ${error.message}") }
    request?.add(json)
}

fun actualizarRecompensaDiaria(cantidad: String) {
    // obtenerHora is called before the URL is built so that the hora parameter is set. fecha is
    // taken from the last earlier obtenerFecha call.
    obtenerHora()
    val url =
        ("${url}wsRecibirRecompensaDiaria.php?idUser=${id_user}&idApp=${idApp}&fecha=${fecha}&hora=${hora}&cantidad=${cantidad}").replace(
            " ",
            "%20"
        )
    println("//TRACEO Recompensa Diaria Actualizada URL --> ${url}")
    // Both callbacks are empty, so a failed claim record leaves no trace and the reward could be
    // offered again.
    json = JsonObjectRequest(Request.Method.GET, url, null, { }) { }
    request?.add(json)
}

fun actualizarRecompensaBienvenida(cantidad: String) {
    obtenerHora()
    val url =
        ("${url}wsRecibirRecompensaBienvenida.php?idUser=${id_user}&idApp=${idApp}&fecha=${fecha}&hora=${hora}&cantidad=${cantidad}").replace(
            " ",
            "%20"
        )
    println("//TRACEO Recompensa Diaria Actualizada URL --> ${url}")
    // The welcome claim is recorded with the date and hour, though the welcome query itself
    // filters only by user and app.
    json = JsonObjectRequest(Request.Method.GET, url, null, { }) { }
    request?.add(json)
}

fun Context.quitarPublicidad() {
    val url =
        ("${url}wsQuitarPublicidad.php?idUser=${id_user}&puntos=${puntosActuales}&puntosGastados=${puntosGastados}&puntosTotales=${puntosTotales}&idApp=${idApp}").replace(
            " ",
            "%20"
        )
    println("//TRACEO URL --> ${url}")
    // Login is opened only when the request succeeds; on error only the message is printed.
    json = JsonObjectRequest(Request.Method.GET, url, null, { response ->
        startActivity(Intent(this, Login::class.java))
    }
    ) { error -> println("//TRACEO ERROR CONSULTA --> ${error.message}") }
    request?.add(json)
    // This prints the value from before the update on the next line.
    println("//TRACEO ESFERAS --> $numero_esferas")
    numero_esferas = puntosActuales.toString()
}

fun historial(movimiento: String, observaciones: String, cantidad: String) {
    obtenerHora()
    // movimiento and observaciones get only the space replacement. For example, "Sesion iniciada"
    // is sent as "Sesion%20iniciada".
    val url =
        ("${url}wsHistorial.php?id=${id_user}&idApp=${idApp}&fecha=${fecha}&hora=${hora}&movimiento=${movimiento}&observaciones=${observaciones}&cantidad=${cantidad}").replace(
            " ",
            "%20"
        )
    println("//TRACEO historial URL --> ${url}")
    json = JsonObjectRequest(Request.Method.GET, url, null, { }) { }
    request?.add(json)
}

fun eliminarDatosApp() {
    obtenerHora()
    // Deletes this app's data for id_user. The response and errors are ignored, and the local
    // properties are not reset here.
    val url = ("${url}wsEliminarDatosApp.php?id=${id_user}&idApp=${idApp}").replace(" ", "%20")
    println("//TRACEO historial URL --> ${url}")
    json = JsonObjectRequest(Request.Method.GET, url, null, { }) { }
    request?.add(json)
}

fun eliminarCuentaUsuario() {
    obtenerHora()
    // Deletes the whole user record by id. No callback runs, so the caller gets no confirmation.
    val url = ("${url}wsEliminarUsuario.php?id=${id_user}").replace(" ", "%20")
    println("//TRACEO historial URL --> ${url}")
    json = JsonObjectRequest(Request.Method.GET, url, null, { }) { }
    request?.add(json)
}
