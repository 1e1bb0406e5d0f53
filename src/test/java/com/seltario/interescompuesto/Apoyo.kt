package com.seltario.interescompuesto

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import com.android.volley.toolbox.Volley
import com.google.android.material.navigation.NavigationView
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL

/** Test helpers: the web service's replacement (started by the build) and the host's looper. */
val app get() = RuntimeEnvironment.getApplication()

/** URLs of the app's requests that the web service answered, for the logs it stores. */
val hechas = mutableListOf<String>()

private var escuchada: com.android.volley.RequestQueue? = null

fun escuchar() {
    hechas.clear()
    if (request == null) request = Volley.newRequestQueue(app)
    if (request !== escuchada) request!!.addRequestFinishedListener<Any> { hechas += it.url }
    escuchada = request
}

fun registrado(movimiento: String) = hechas.any { "wsHistorial.php" in it && "movimiento=${movimiento.replace(" ", "%20")}&" in it }

fun esperar(condicion: () -> Boolean) {
    val limite = System.currentTimeMillis() + 10_000
    var ok = condicion()
    while (!ok && System.currentTimeMillis() < limite) {
        Thread.sleep(20); idle(); ok = condicion()
    }
    assertTrue("timed out", ok)
}

/** Waits for the next activity that the app starts. */
fun esperarActividad(): Intent {
    var i: Intent? = null
    esperar { i = siguiente(); i != null }
    return i!!
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** One answer of the replacement, asked directly; it may still be starting. */
fun ws(consulta: String): JSONObject {
    val limite = System.currentTimeMillis() + 20_000
    while (true) {
        try {
            val c = URL(url + consulta.replace(" ", "%20")).openConnection() as HttpURLConnection
            return JSONObject(c.inputStream.bufferedReader().readText())
        } catch (e: java.io.IOException) {
            if (System.currentTimeMillis() > limite) throw e
            Thread.sleep(200)
        }
    }
}

fun puntosEnServicio(id: String) = ws("wsExisteUsuario.php?id=$id").getJSONArray("usuarios").getJSONObject(0)

/** A known user with today's rewards already taken, as the app's globals hold it after entry. */
fun usuario(id: String, puntos: Int = 0) {
    obtenerFecha(); obtenerHora()
    ws("wsNuevoUsuario.php?id=$id&alias=USER&idioma=en&app=COMPOUNDINTEREST")
    ws("wsActualizarPuntos.php?idUser=$id&puntos=$puntos&puntosGastados=0&puntosTotales=$puntos")
    for (r in listOf("Diaria", "Bienvenida"))
        ws("wsRecibirRecompensa$r.php?idUser=$id&idApp=$idApp&fecha=$fecha&hora=$hora&cantidad=0")
    id_user = id; id_google = ""; mail = ""; photoUser = ""; nombre_user = "USER"
    puntosActuales = puntos; puntosTotales = puntos; puntosGastados = 0; publicidad = "SI"
    escuchar()
}

fun principal(): Principal = Robolectric.buildActivity(Principal::class.java).setup().get()

/** Opens a drawer item and returns the fragment it shows. */
fun navegar(p: Principal, item: Int): Fragment {
    p.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
    idle()
    return p.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment!!
}

fun dialogo(): Dialog = ShadowDialog.getLatestDialog()

fun View.pulsar(id: Int) { findViewById<View>(id).performClick(); idle() }

fun Dialog.pulsar(id: Int) = window!!.decorView.pulsar(id)

fun Activity.pulsar(id: Int) = window.decorView.pulsar(id)

fun siguiente(): Intent? = shadowOf(app).nextStartedActivity

fun texto(d: Dialog, id: Int) = d.findViewById<android.widget.TextView>(id).text.toString()

/** A calculation saved on the service, as Calculo sends it. */
fun calculoGuardado(id: String, hora: String = "10:00:00") = ws("wsNuevoCalculoInteres.php?idUser=$id&fecha=20261217&hora=$hora" +
    "&divisa=EUR&capital_inicial=1000.0&cantidad_aportacion=100.0&periodo_aportacion=Mensual&cantidad_duracion=1.0" +
    "&periodo_duracion=años&rentabilidad_anual=0.12&periodo_pago_intereses=Mensual&capital_final=2395.08" +
    "&aportacion_total=2200.0&intereses_totales=195.08&tasa_interes_total=0.0886")

fun calculosEnServicio(id: String) = ws("wsConsultarCalculos.php?idUser=$id").getJSONArray("calculos").length()

fun recompensasEnServicio(id: String, tipo: String) = ws("wsConsultarRecompensa$tipo.php?idUser=$id&idApp=$idApp&fecha=$fecha")
    .getJSONArray("resultado").getJSONObject(0).getInt("count(*)")

/** Row i of a list, laid out on a tall screen. */
fun androidx.recyclerview.widget.RecyclerView.fila(i: Int): View {
    val exacto = { n: Int -> View.MeasureSpec.makeMeasureSpec(n, View.MeasureSpec.EXACTLY) }
    measure(exacto(1080), exacto(8000)); layout(0, 0, 1080, 8000)
    return findViewHolderForAdapterPosition(i)!!.itemView
}
