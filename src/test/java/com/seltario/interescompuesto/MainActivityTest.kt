/*
 * Tests MainActivity, a single screen with the calculator, a points dialog, other apps, ad removal
 * and link buttons. main sets the device id and the isFirstRun flag before building the activity,
 * then resets the request recorder, so every test starts from known preferences and an empty
 * request log.
 */
package com.seltario.interescompuesto

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import java.text.NumberFormat

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val dinero = NumberFormat.getCurrencyInstance()

    private fun main(dispositivo: String, primeraVez: Boolean = false): MainActivity {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, dispositivo)
        // commit writes synchronously, so the flag is in place before onCreate decides whether to
        // show the policy alert.
        app.getSharedPreferences("localPreferences", 0).edit().putBoolean("isFirstRun", primeraVez).commit()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        escuchar()
        return a
    }

    private fun alerta() = ShadowAlertDialog.getLatestAlertDialog()

    private fun responder(boton: Int) { alerta().getButton(boton).performClick(); idle() }

    private fun calcular(a: MainActivity, vararg valores: String) {
        // zip stops at the shorter list, so passing fewer values leaves the remaining fields as
        // they were.
        for ((id, valor) in listOf(R.id.valorCapitalInicial, R.id.valorAportacion, R.id.valorDuracion, R.id.valorRentabilidad).zip(valores))
            a.findViewById<EditText>(id).setText(valor)
        a.pulsar(R.id.btCalcular)
    }

    private fun texto(a: MainActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test fun politicasLaPrimeraVez() {
        main("m-politicas", primeraVez = true)
        // Positive stores isFirstRun as false; neutral opens a link; negative finishes the
        // activity.
        responder(DialogInterface.BUTTON_POSITIVE)
        assertFalse(app.getSharedPreferences("localPreferences", 0).getBoolean("isFirstRun", true))
        main("m-politicas", primeraVez = true)
        responder(DialogInterface.BUTTON_NEUTRAL)
        assertEquals(Intent.ACTION_VIEW, siguiente()!!.action)
        val cancelada = main("m-politicas", primeraVez = true)
        responder(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(cancelada.isFinishing)
        // Without the first-run flag no new alert appears, so the latest alert is still the
        // earlier one.
        val aceptada = alerta()
        main("m-politicas")
        assertTrue(alerta() === aceptada)
    }

    @Test fun calculoConAportacionesAnuales() {
        val a = main("m-calculo")
        // Contributions here come at the start of each year. Compound: 1000·1.21 + 100·1.21 +
        // 100·1.1 = 1441. Simple: 1200 + 200 + 20 + 10 = 1430. The difference is 11.
        calcular(a, "1000", "100", "2", "10")
        assertEquals(dinero.format(1441.0), texto(a, R.id.valorResultado))
        assertEquals(dinero.format(1430.0), texto(a, R.id.valorInteresSimple))
        assertEquals(dinero.format(11.0), texto(a, R.id.valorDiferencia))
    }

    @Test fun calculoSinAportacionesConCamposVacios() {
        val a = main("m-simple")
        calcular(a, "1000", "", "2", "10")
        assertEquals(dinero.format(1210.0), texto(a, R.id.valorResultado))
        // Without contributions, 1210 compound against 1200 simple leaves 10.
        assertEquals(dinero.format(10.0), texto(a, R.id.valorDiferencia))
        assertEquals("0", texto(a, R.id.valorAportacion))
        // A lone "." counts as no contribution and gives the same 1210.
        calcular(a, "1000", ".", "2", "10")
        assertEquals(dinero.format(1210.0), texto(a, R.id.valorResultado))
    }

    @Test fun appsQueElUsuarioNoTiene() {
        // A history entry for another app makes the service report that app as installed. The test
        // waits until appsInstaladas contains it between # marks.
        appsInstaladas = ""
        ws("wsHistorial.php?id=m-apps&idApp=AP00000002&fecha=20261217&hora=10:00:00&movimiento=Sesion iniciada&observaciones=X&cantidad=0")
        val a = main("m-apps")
        esperar { "#AP00000002#" in appsInstaladas }
        a.pulsar(R.id.bt_obtener_esferas)
        // The video button ends with the counter "0/10", as no ads have been watched.
        assertTrue(texto(dialogo(), R.id.bt_ver_video).endsWith("0/10"))
        dialogo().pulsar(R.id.bt_apps)
        esperar { dialogo().findViewById<ListView>(R.id.pager_app) != null }
        val lista = dialogo().findViewById<ListView>(R.id.pager_app)
        val filas = (0 until lista.adapter.count).map { lista.adapter.getView(it, null, lista) }
        // Four apps are listed, against five in the drawer list, because the installed one is left
        // out.
        assertEquals(listOf("Canta Bingo", "Best Custom Button", "Guess It", "Hipoteca y Préstamos"),
            filas.map { it.findViewById<TextView>(R.id.txt_titulo_app).text })
        assertEquals(View.VISIBLE, filas[0].findViewById<View>(R.id.lay_oferta).visibility)
        assertEquals("300", filas[0].findViewById<TextView>(R.id.txt_app_esferas).text)
        // On this screen the offer date reads month/day/year.
        assertEquals("  12/31/2027", filas[0].findViewById<TextView>(R.id.txt_fecha_oferta).text)
        assertEquals(View.GONE, filas[2].findViewById<View>(R.id.lay_oferta).visibility)
        filas[2].findViewById<Button>(R.id.bt_app_ok).performClick()
        // The row's button starts Cookies. Building it with that intent opens the store URL from
        // urlApp and finishes at once.
        val cookies = Robolectric.buildActivity(Cookies::class.java, siguiente()).setup().get()
        assertEquals("https://play.google.com/store/apps/details?id=com.example.guessit", siguiente()!!.dataString)
        assertTrue(cookies.isFinishing)
        esperar { registrado("Descarga de App") }
    }

    @Test fun quitarPublicidadConVeinteMilPuntos() {
        // The threshold is 20000. At 19999 the no_hay_esferas alert appears and the points stay.
        // At 20000 confirming spends everything down to 0 and finishes the activity.
        for ((puntos, compra) in listOf(19999 to false, 20000 to true)) {
            // Set before main so that the dialog reads this balance.
            puntosActuales = puntos
            val a = main("m-publi")
            a.pulsar(R.id.btpubli)
            dialogo().pulsar(R.id.bt_canjear_esferas)
            if (compra) responder(DialogInterface.BUTTON_POSITIVE)
            else assertEquals(a.getString(R.string.no_hay_esferas), org.robolectric.Shadows.shadowOf(alerta()).title)
            assertEquals(if (compra) 0 else puntos, puntosActuales)
            assertEquals(compra, a.isFinishing)
        }
    }

    @Test fun nombreNovedadesYDesarrollador() {
        val a = main("m-botones")
        a.pulsar(R.id.bt_sesion)
        // Renames the user, then checks that the news and developer buttons open links; both show
        // up as history movements.
        dialogo().findViewById<EditText>(R.id.txt_cambio_nombre).setText("Luis")
        dialogo().pulsar(R.id.bt_cambio_nombre)
        for (boton in listOf(R.id.bt_novedades, R.id.btzursan)) {
            a.pulsar(boton)
            assertEquals(Intent.ACTION_VIEW, siguiente()!!.action)
        }
        esperar { registrado("Cambio de nombre") && registrado("Acceso a novedades") }
    }
}
