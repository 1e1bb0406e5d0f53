/*
 * Runs the app's single screen: a compound-versus-simple interest calculator, plus menu buttons
 * that open dialogs, browser links and a server-backed catalogue of other apps. onCreate reads the
 * device ID, creates the Volley queue, stores the date and language in package-level state, shows
 * the first-run policy dialog and then starts the session through login, which sends the
 * installed-apps query. The remote methods share the package-level json and request fields. Their
 * responses write into package-level values such as points, ads watched and installed app IDs,
 * which the dialogs read later. mostrarApps filters against appsInstaladas, so IDs from an
 * appsInstaladasUser response that has not yet arrived are not excluded.
 */
package com.seltario.interescompuesto

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.NumberFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Wires every button and dialog and fills session state before the calculator listener is
     * attached; nothing here waits for network responses.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The ANDROID_ID read here becomes the user id in login, so it must be set before login
        // runs.
        id_disp = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        // One queue serves every request in the class; it must exist before login, which queues a
        // request straight away.
        request = Volley.newRequestQueue(baseContext)

        val btSesion = findViewById<Button>(R.id.bt_sesion)
        val btObtenerEsferas = findViewById<Button>(R.id.bt_obtener_esferas)
        val btNovedades = findViewById<Button>(R.id.bt_novedades)
        val btZursan = findViewById<Button>(R.id.btzursan)
        val btPubli = findViewById<Button>(R.id.btpubli)

        val calendario = Calendar.getInstance()
        var mes = calendario.get(Calendar.MONTH).plus(1).toString()
        var dia = calendario.get(Calendar.DAY_OF_MONTH).toString()
        var hora = calendario.get(Calendar.HOUR_OF_DAY).toString()
        var minuto = calendario.get(Calendar.MINUTE).toString()
        // Padding keeps each part at two digits, so fecha is always the year plus four digits:
        // month 3 and day 5 give the year followed by "0305".
        if (calendario.get(Calendar.MONTH).plus(1) < 10) mes = "0" + mes
        if (calendario.get(Calendar.DAY_OF_MONTH) < 10) dia = "0" + dia
        if (calendario.get(Calendar.HOUR_OF_DAY) < 10) hora = "0" + hora
        if (calendario.get(Calendar.MINUTE) < 10) minuto = "0" + minuto
        fecha = calendario.get(Calendar.YEAR).toString() + mes + dia
        idioma = Locale.getDefault().language
        // The local variable hora shadows the package-level property, so the fully qualified name
        // is needed to assign the package-level one.
        com.seltario.interescompuesto.hora = minuto + hora

        // The policy dialog does not block, so login below runs at once whether or not the user
        // accepts.
        aceptarPoliticas()

        login()


        btObtenerEsferas?.setOnClickListener {
            val dialog = Dialog(this)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setCancelable(true)
            dialog.setContentView(R.layout.dialogo_esferas)
            val btVerVideo = dialog.findViewById<Button>(R.id.bt_ver_video)
            // Ten is the cap on ads: below it the button shows progress such as "4/10" on green,
            // and at ten or more it shows the limit message on grey.
            if (anunciosVistos < 10) {
                btVerVideo.text = btVerVideo.text.toString() + "\r\n" + getString(R.string.pulsa_aqui) + "\r\n" + anunciosVistos + "/10"
                btVerVideo.setBackgroundColor(Color.parseColor("#3C9640"))
            } else {
                btVerVideo.text = getString(R.string.maximo_anuncios)
                btVerVideo.setBackgroundColor(Color.parseColor("#868789"))
            }

            dialog.findViewById<Button>(R.id.bt_ver_video).setOnClickListener {
                dialog.dismiss()
            }
            dialog.findViewById<Button>(R.id.bt_dialogo_esferas_cancel).setOnClickListener {
                dialog.dismiss()
            }
            // The catalogue opens as its own dialog, and this one stays open underneath.
            dialog.findViewById<Button>(R.id.bt_apps).setOnClickListener {
                historial("Acceso a Apps desde Quitar Publicidad", "", "0")
                mostrarApps()
            }
            dialog.show()
        }
        btZursan.setOnClickListener {
            historial("Acceso a mis juegos y app", "", "0")

            val uriUrl = Uri.parse("http://play.google.com/store/apps/dev?id=DEVELOPER_ID")
            val launchBrowser = Intent(Intent.ACTION_VIEW, uriUrl)
            startActivity(launchBrowser)
        }
        btNovedades.setOnClickListener {
            var urlEnlace = "https://sitio-es.example/blog/"
            // Any language other than "es" gets the second blog address.
            if (idioma != "es") {
                urlEnlace = "https://sitio-web.example/blog/"
            }
            historial("Acceso a novedades", "", "0")
            val uriUrl = Uri.parse(urlEnlace)
            val launchBrowser = Intent(Intent.ACTION_VIEW, uriUrl)
            startActivity(launchBrowser)
        }
        btSesion?.setOnClickListener {
            val dialog = Dialog(this)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setCancelable(true)
            dialog.setContentView(R.layout.dialogo_cambio_nombre)

            val etCambioNombre = dialog.findViewById<EditText>(R.id.txt_cambio_nombre)
            dialog.findViewById<Button>(R.id.bt_cambio_nombre).setOnClickListener {
                // Only records the old and new names through historial; nothing here changes the
                // button's text.
                historial("Cambio de nombre", btSesion.text.toString() + " --> " + etCambioNombre.text.toString(), "0")
                dialog.dismiss()
            }
            dialog.findViewById<Button>(R.id.bt_cancelar_cambio).setOnClickListener {
                dialog.dismiss()
            }
            dialog.show()
        }
        btPubli.setOnClickListener {
            historial("Acceso a quitar publicidad", "", "0")
            var dialog = Dialog(this)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setCancelable(true)
            dialog.setContentView(R.layout.dialogo_quitar_publicidad)
            dialog.findViewById<Button>(R.id.bt_canjear_esferas).setOnClickListener {

                // The redemption costs 20000. Confirming moves that amount from puntosActuales to
                // puntosGastados, logs the purchase and closes the activity with finish().
                if (puntosActuales >= 20000) {
                    AlertDialog.Builder(this).setTitle(R.string.confirmacion_canjear).setPositiveButton(R.string.bt_si) { i, j ->
                        puntosActuales -= 20000
                        puntosGastados += 20000
                        historial("Quitar Publicidad", "COMPRA", "20000")
                        finish()
                    }.setNegativeButton(R.string.bt_no) { i, j ->
                    }.show()

                } else {
                    AlertDialog.Builder(this).setTitle(R.string.no_hay_esferas).setPositiveButton(R.string.aceptar) { i, j ->
                    }.show()
                }
            }
            dialog.findViewById<ImageButton>(R.id.bt_cancelar_publicidad).setOnClickListener {
                dialog.dismiss()
            }
            // Reuses the other button's handler through callOnClick, so the ads dialog opens
            // exactly as if that button were pressed.
            dialog.findViewById<Button>(R.id.bt_consigue_esferas).setOnClickListener {
                dialog.dismiss()
                btObtenerEsferas?.callOnClick()
            }
            dialog.findViewById<Button>(R.id.bt_ver_video).setOnClickListener {
                dialog.dismiss()
            }
            dialog.findViewById<Button>(R.id.bt_apps).setOnClickListener {
                historial("Acceso a Apps", "", "0")
                mostrarApps()
            }
            dialog.show()
        }
        // publicidad is checked only once, here, so a later change does not hide or show the
        // button until the activity is recreated.
        if (publicidad == "NO") {
            btPubli.visibility = View.INVISIBLE
        }
        println("//TRACEO PUBLICIDAD -> " + publicidad)



        var capital_inicial = findViewById<EditText>(R.id.valorCapitalInicial)
        var aportaciones = findViewById<EditText>(R.id.valorAportacion)
        var duracion = findViewById<EditText>(R.id.valorDuracion)
        var rentabilidad = findViewById<EditText>(R.id.valorRentabilidad)
        var btCalcular = findViewById<Button>(R.id.btCalcular)
        var resultado = findViewById<TextView>(R.id.valorResultado)
        var interes_simple = findViewById<TextView>(R.id.valorInteresSimple)
        var diferencia = findViewById<TextView>(R.id.valorDiferencia)

        btCalcular.setOnClickListener {
            // Any blank or unparseable field is visibly reset to "0", so the toFloat calls below
            // cannot throw.
            if (capital_inicial.text.toString().toFloatOrNull() == null) capital_inicial.setText("0")
            if (aportaciones.text.toString().toFloatOrNull() == null) aportaciones.setText("0")
            if (duracion.text.toString().toFloatOrNull() == null) duracion.setText("0")
            if (rentabilidad.text.toString().toFloatOrNull() == null) rentabilidad.setText("0")

            var capital_inicial_ = capital_inicial.text.toString().toFloat()
            var aportaciones_ = aportaciones.text.toString().toFloat()
            var duracion_ = duracion.text.toString().toFloat()
            var rentabilidad_ = rentabilidad.text.toString().toFloat()
            var totalPlanFin = 0f
            var calculoInt = 0f
            // The currency symbol and grouping come from the device's default locale.
            var divisa = NumberFormat.getCurrencyInstance()

            // La capitalización se aplica una vez por cada año completo de duración
            if (aportaciones.text.toString() == "" || aportaciones.text.toString() == "0") {
                // Reached only when the contributions text is exactly "" or "0", and blank has
                // already become "0". A value such as "0.0" goes to the other branch, where the
                // contribution terms are multiplied by zero and give the same figures.
                println("Calculo sin aportaciones")
                var factor = 1.0f
                // The loop runs once per whole year of duration, so 2.7 gives two iterations and
                // anything under 1 leaves the factor at 1. For example, 1000 at 5% for 2 years
                // gives 1.1025 × 1000 = 1102.5.
                for (anio in 1..duracion_.toInt()) factor *= 1.0f + rentabilidad_ / 100.0f
                totalPlanFin = factor * capital_inicial_
                resultado.text = divisa.format(totalPlanFin)
                println("//TRACEO RESULTADO -->" + divisa.format(totalPlanFin))
                // Simple interest uses the duration as typed, without truncation. For 1000 at 5%
                // over 2 it gives 1.1 × 1000 = 1100, so the difference shown is 2.5.
                calculoInt = (1.0f + (duracion_ * (rentabilidad_ / 100.0f))) * capital_inicial_
                interes_simple.text = divisa.format(calculoInt)
                diferencia.text = divisa.format(totalPlanFin - calculoInt)

            } else {
                println("Calculo con aportaciones")
                var factorCapital = 1.0f
                for (anio in 1..duracion_.toInt()) factorCapital *= 1.0f + rentabilidad_ / 100.0f
                var factorAportaciones = 1.0f
                // One more year than the capital factor, so the subtraction below yields q + q² +
                // … + qⁿ with q = 1 + rate/100, meaning each yearly contribution compounds from
                // the start of its year.
                for (anio in 1..duracion_.toInt() + 1) factorAportaciones *= 1.0f + rentabilidad_ / 100.0f
                // Example: capital 1000, contribution 100, 10%, 2 years. The capital part is 1.21
                // × 1000 = 1210. The contribution part is (1.331 − 1.1) / 0.1 = 2.31, times 100
                // gives 231, for a total of 1441. With a 0% rate the division is skipped and the
                // contribution is simply counted n times.
                totalPlanFin = factorCapital * capital_inicial_ + (if (rentabilidad_ == 0f) duracion_.toInt().toFloat() else (factorAportaciones - (1.0f + (rentabilidad_ / 100.0f))) / (rentabilidad_ / 100.0f)) * aportaciones_
                resultado.text = divisa.format(totalPlanFin)
                println("//TRACEO RESULTADO -->" + divisa.format(totalPlanFin))
                // Each year's contribution earns simple interest for the years it stays, as it compounds above.
                calculoInt = (1.0f + (duracion_ * (rentabilidad_ / 100.0f))) * capital_inicial_ + (duracion_.toInt() + (rentabilidad_ / 100.0f) * duracion_.toInt() * (duracion_.toInt() + 1) / 2.0f) * aportaciones_
                interes_simple.text = divisa.format(calculoInt)
                diferencia.text = divisa.format(totalPlanFin - calculoInt)
            }
        }
    }

    /**
     * Hashes the string's bytes with MD5 and prints the lowercase hex digest; nothing is returned
     * or stored.
     */
    fun md5(s: String) {
        try {
            val digest = MessageDigest.getInstance("MD5")
            digest.update(s.toByteArray())
            val messageDigest = digest.digest()

            var hexString = ""
            for (aMessageDigest in messageDigest) {
                // Masking with 0xFF turns the signed byte into 0–255 before conversion, and the
                // padding loop turns a single digit into two, so 0x0A becomes "0a".
                var h = Integer.toHexString(0xFF and aMessageDigest.toInt())
                while (h.length < 2)
                    h = "0" + h
                hexString += h
            }
            println(TAG + "ID EN MD5: " + hexString)
        } catch (e: NoSuchAlgorithmException) {
            println(TAG + e)
        }
    }

    /**
     * Shows the policy dialog until it is accepted. The flag defaults to true, so only the accept
     * button stores false, committed synchronously. The details button also closes the dialog, so
     * it reappears on the next launch, and cancel closes the activity.
     */
    fun aceptarPoliticas() {
        val prefs = getSharedPreferences("localPreferences", Activity.MODE_PRIVATE)
        if (prefs.getBoolean("isFirstRun", true)) {
            AlertDialog.Builder(this).setTitle(R.string.title_activity_cookies).setMessage(R.string.texto_cookies).setPositiveButton(R.string.aceptar) { i, j ->
                prefs.edit().putBoolean("isFirstRun", false).commit()
            }.setNegativeButton(R.string.cancelar) { i, j ->
                finish()
            }.setNeutralButton(R.string.ver_detalles) { i, j ->
                val uriUrl = Uri.parse("https://sitio-web.example/application-policies/")
                val launchBrowser = Intent(Intent.ACTION_VIEW, uriUrl)
                startActivity(launchBrowser)
            }.show()
        } else {
            // titulo is set only on launches after the policies were accepted.
            titulo = "estudio"
        }

    }

    /**
     * Uses the device ID as the user id with a fixed name, then requests the user's installed apps
     * and records the session start.
     */
    fun login() {

        id_user = id_disp
        nombre_user = "USER"


        Log.d(TAG, "DATOS USUARIO: " + id_user + " - " + nombre_user)
        appsInstaladasUser()
        historial("Sesion iniciada", nombreApp, "0")

    }

    /**
     * Registers the user on the server and loads their point totals from the response; with no id
     * it shows an error dialog and sends nothing.
     */
    fun crearUsuario() {

        if (id_user != "" && id_user != null) {

            // Only spaces are encoded, as %20; every other character goes into the query string as
            // it is.
            var urlData: String = url + "wsNuevoUsuario.php?id=" + id_user + "&alias=" + nombre_user + "&idioma=" + idioma + "&app=BINGOSHOUT"
            urlData = urlData.replace(" ", "%20")
            println("//TRACEO URL --> " + urlData)
            json = JsonObjectRequest(
                Request.Method.GET,
                urlData, null,
                Response.Listener { response ->
                    val json: JSONArray? = response.optJSONArray("usuarios")
                    var jsonObject: JSONObject? = null
                    try {
                        jsonObject = json!!.getJSONObject(0)
                        // A returned id of "0" leaves the point totals unchanged, although the
                        // creation is still recorded.
                        if (jsonObject!!.getString("id") != "0") {
                            puntosActuales = jsonObject.getInt("puntos")
                            puntosTotales = jsonObject.getInt("puntosTotales")
                            puntosGastados = jsonObject.getInt("puntosGastados")
                        }


                        historial("Usuario creado", nombreApp, "0")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }, Response.ErrorListener { error ->
                    println("//TRACEO ERROR CONSULTA --> " + error.message)
                })
            request?.add(json)
        } else {
            AlertDialog.Builder(this).setTitle(R.string.titulo_error_login).setMessage(R.string.error_usuario).setPositiveButton(R.string.aceptar) { i, j ->

            }.show()
        }
    }

    /**
     * Fetches today's ad count for this user and app, keyed by fecha, and stores it in
     * anunciosVistos for the ads dialog.
     */
    fun controlAnuncios() {

        var urlData: String = url + "wsControlAnuncios.php?idUser=" + id_user + "&idApp=" + idApp + "&fecha=" + fecha
        urlData = urlData.replace(" ", "%20")
        println("//TRACEO URL --> " + urlData)
        json = JsonObjectRequest(
            Request.Method.GET,
            urlData, null,
            Response.Listener { response ->
                val json: JSONArray? = response.optJSONArray("anuncios")
                var jsonObject: JSONObject? = null
                try {
                    jsonObject = json!!.getJSONObject(0)
                    // An idUser of "0" leaves anunciosVistos unchanged.
                    if (jsonObject!!.getString("idUser") != "0") {
                        anunciosVistos = jsonObject.getInt("anunciosVistos")
                    }


                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }, Response.ErrorListener { error ->
                println("//TRACEO ERROR CONSULTA --> " + error.message)
            })
        request?.add(json)

    }

    /**
     * Loads the IDs of the apps the user already has into appsInstaladas, which mostrarApps uses
     * to exclude them.
     */
    fun appsInstaladasUser() {

        var urlData: String = url + "wsConsultarAppsUsuario.php?idioma=" + idioma + "&idUser=" + id_user
        urlData = urlData.replace(" ", "%20")
        println("//TRACEO URL --> " + urlData)
        json = JsonObjectRequest(
            Request.Method.GET,
            urlData, null,
            Response.Listener { response ->
                val json: JSONArray? = response.optJSONArray("resumen")
                var jsonObject: JSONObject? = null
                try {
                    // Reading index 0 first means an empty array throws JSONException, which is
                    // caught, so an empty result leaves appsInstaladas untouched.
                    jsonObject = json!!.getJSONObject(0)
                    println("//TRACEO REGISTROS APPS --> " + json.length())
                    if (json.length() > 0) {

                        for (i in 0 until json.length()) {
                            jsonObject = json.getJSONObject(i)
                            // Each ID is wrapped in its own markers, so IDs 3 and 7 add "#3##7#".
                            // The string is appended to rather than reset, so repeat calls add
                            // duplicates, which do not change the indexOf check.
                            appsInstaladas += "#" + jsonObject!!.getString("idApp") + "#"
                        }

                        println("//TRACEO APPS INTALADAS --> " + appsInstaladas)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }, Response.ErrorListener { error ->
                println("//TRACEO ERROR CONSULTA --> " + error.message)
            })
        request?.add(json)

    }

    /**
     * Fetches the app catalogue for the current language and shows the active apps the user lacks
     * in a full-screen list dialog.
     */
    fun mostrarApps() {


        var urlData: String = url + "wsConsultarApps.php?idioma=" + idioma
        urlData = urlData.replace(" ", "%20")
        println("//TRACEO URL --> " + urlData)
        // The list is cleared when the request is sent, not when the response arrives, so a failed
        // request leaves it empty.
        enlace.clear()
        json = JsonObjectRequest(
            Request.Method.GET,
            urlData, null,
            Response.Listener { response ->
                val json = response.optJSONArray("apps") ?: JSONArray()
                var jsonObject: JSONObject? = null
                try {
                    // An empty or missing array throws here and is caught, so no dialog appears at
                    // all; the "all installed" message shows only when apps arrive but every one
                    // is filtered out.
                    jsonObject = json.getJSONObject(0)
                    println("//TRACEO REGISTROS APPS --> " + json.length())
                    if (json.length() > 0) {

                        for (i in 0 until json.length()) {
                            jsonObject = json.getJSONObject(i)

                            if (jsonObject.getString("activo") == "SI") {
                                // Matching on "#id#" rather than the bare ID keeps 1 from matching
                                // inside 12.
                                if (appsInstaladas.indexOf("#" + jsonObject.getString("idApp") + "#") == -1) {
                                    // Builds ten '#'-separated fields: title, subtitle, icon path
                                    // joined directly to the icon name, colour, esferas,
                                    // promotion, promotion esferas, validity, link and ID. Any
                                    // field containing '#' would shift the fields after it.
                                    var appSeleccionada =
                                        jsonObject.getString("titulo") + "#" + jsonObject.getString("subtitulo") + "#" + jsonObject.getString("rutaIcono") + jsonObject.getString(
                                            "icono"
                                        ) + "#" + jsonObject.getString("color") + "#" + jsonObject.getString(
                                            "esferas"
                                        ) + "#" + jsonObject.getString("promocion") + "#" + jsonObject.getString("esferasPromocion") + "#" + jsonObject.getString(
                                            "validez"
                                        ) + "#" + jsonObject.getString("enlace") + "#" + jsonObject.getString(
                                            "idApp"
                                        )
                                    enlace.add(appSeleccionada)
                                    println("//TRACEO ENLACES --> " + appSeleccionada)
                                }
                            }
                        }

                        // Inside the Volley listener lambda, this still refers to the activity,
                        // which supplies the dialog's context.
                        val dialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                        dialog.setCancelable(true)
                        dialog.setContentView(R.layout.dialogo_apps)
                        val appList = dialog.findViewById<ListView>(R.id.pager_app)
                        val appListEmpty = dialog.findViewById<TextView>(R.id.txt_todas_instaladas)
                        if (enlace.size == 0) {
                            appList.visibility = View.GONE
                            appListEmpty.visibility = View.VISIBLE
                        } else {
                            appList.visibility = View.VISIBLE
                            appListEmpty.visibility = View.GONE
                        }
                        val adaptador = appAdapter(this, enlace)
                        appList.adapter = adaptador
                        dialog.findViewById<Button>(R.id.bt_dialogo_esferas_cancel).setOnClickListener {
                            dialog.dismiss()
                        }
                        dialog.show()

                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }, Response.ErrorListener { error ->
                println("//TRACEO ERROR CONSULTA --> " + error.message)
            })
        request?.add(json)

    }

}
