/*
 * Tests the list screens: saved calculations in MisCalculos, video rewards and link buttons in
 * Monedas, and the other-apps list in both the drawer fragment and the MoreApps activity. Data is
 * seeded straight on the service with ws. Adapters fill asynchronously, so the tests poll
 * itemCount with esperar. Before reading a row, fila lays each RecyclerView out on a tall screen
 * so the view holders exist.
 */
package com.seltario.interescompuesto

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ListasTest {
    @Test fun misCalculosListaCompartirYEliminar() {
        // The two calculations differ only in time; the list shows the 10:00 one first.
        usuario("l-mis"); calculoGuardado("l-mis", "10:00:00"); calculoGuardado("l-mis", "11:00:00")
        val a = Robolectric.buildActivity(MisCalculos::class.java).setup().get()
        val lista = a.findViewById<RecyclerView>(R.id.rcListado)
        esperar { lista.adapter?.itemCount == 2 }
        val fila = lista.fila(0)
        assertEquals("20261217 - 10:00:00", fila.findViewById<TextView>(R.id.txt_titulo).text)
        // The stored duration is 1.0, and the row prints it as given, so it reads "1.0 años".
        assertEquals("1.0 años", fila.findViewById<TextView>(R.id.resultadoDuracion).text)
        fila.pulsar(R.id.bt_compartir)
        assertEquals(Intent.ACTION_CHOOSER, siguiente()!!.action)
        fila.pulsar(R.id.bt_eliminar)
        // Accepting removes the row from the adapter at once. The deletion on the service is
        // awaited separately, leaving only the 11:00 entry.
        dialogo().pulsar(R.id.acceptButton)
        assertEquals(1, lista.adapter!!.itemCount)
        esperar { calculosEnServicio("l-mis") == 1 }
        assertEquals("11:00:00", ws("wsConsultarCalculos.php?idUser=l-mis").getJSONArray("calculos").getJSONObject(0).getString("hora"))
    }

    @Test fun videoDaDeUnaANueveMonedas() {
        usuario("l-video", 10)
        val p = principal()
        val v = navegar(p, R.id.nav_monedas).requireView()
        v.pulsar(R.id.botonVervideo)
        // Each video reward is read from the dialog and must lie between 1 and 9.
        val n = texto(dialogo(), R.id.txt_bienvenida_cantidad).toInt()
        assertTrue(n in 1..9)
        val primero = dialogo()
        v.pulsar(R.id.botonVervideo)
        // A second press opens a new dialog, and both rewards add up: the bar, the service balance
        // and today's ad count of 2 all reflect them.
        assertTrue(dialogo() !== primero)
        val m = texto(dialogo(), R.id.txt_bienvenida_cantidad).toInt()
        assertEquals("${10 + n + m}", p.findViewById<TextView>(R.id.barMonedas).text)
        esperar { puntosEnServicio("l-video").getInt("puntos") == 10 + n + m }
        esperar { ws("wsControlAnuncios.php?idUser=l-video&idApp=$idApp&fecha=$fecha").getJSONArray("anuncios").getJSONObject(0).getInt("anunciosVistos") == 2 }
        for (boton in listOf(R.id.botonJviciana, R.id.botonGuessit)) {
            v.pulsar(boton)
            assertEquals(Intent.ACTION_VIEW, siguiente()!!.action)
        }
        // Adds a second Monedas instance from newInstance, outside the drawer, and checks that its
        // link buttons work too.
        p.supportFragmentManager.beginTransaction().add(android.R.id.content, Monedas.newInstance()).commitNow()
        val gemelo = p.supportFragmentManager.fragments.last { it is Monedas }.requireView()
        for (boton in listOf(R.id.botonJviciana, R.id.botonGuessit)) {
            gemelo.pulsar(boton)
            assertEquals(Intent.ACTION_VIEW, siguiente()!!.action)
        }
    }

    @Test fun masAppsListaLasActivasConSuOferta() {
        usuario("l-apps")
        val lista = navegar(principal(), R.id.nav_more_apps).requireView().findViewById<RecyclerView>(R.id.pager_app)
        // Five active apps are expected. Row 0 is the offer: its offer layout is visible and it
        // shows 300.
        esperar { lista.adapter?.itemCount == 5 }
        val oferta = lista.fila(0)
        assertEquals("Canta Bingo", oferta.findViewById<TextView>(R.id.txt_titulo_app).text)
        assertEquals(View.VISIBLE, oferta.findViewById<View>(R.id.lay_oferta).visibility)
        assertEquals("300", oferta.findViewById<TextView>(R.id.txt_app_esferas).text)
        // The cover image loads asynchronously, so the test waits before checking the date and
        // clicking.
        esperar { oferta.findViewById<ImageView>(R.id.img_portada).drawable != null }
        // The offer date carries two leading spaces and reads day/month/year here.
        assertEquals("  31/12/2027", oferta.findViewById<TextView>(R.id.txt_fecha_oferta).text)
        val normal = lista.fila(1)
        assertEquals(View.GONE, normal.findViewById<View>(R.id.lay_oferta).visibility)
        assertEquals("100", normal.findViewById<TextView>(R.id.txt_app_esferas).text)
        oferta.pulsar(R.id.img_portada)
        assertEquals("https://play.google.com/store/apps/details?id=com.example.cantabingo", siguiente()!!.dataString)
        // Tapping the cover opens the store page and logs a "Descarga de App" history entry.
        esperar { registrado("Descarga de App") }
        // The standalone MoreApps activity hosts the same list fragment in R.id.container and
        // loads the same five apps.
        val actividad = Robolectric.buildActivity(MoreApps::class.java).setup().get()
        val fragmento = actividad.supportFragmentManager.findFragmentById(R.id.container)!!
        esperar { fragmento.requireView().findViewById<RecyclerView>(R.id.pager_app).adapter?.itemCount == 5 }
    }
}
