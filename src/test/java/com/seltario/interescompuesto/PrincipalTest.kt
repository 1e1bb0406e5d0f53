/*
 * Tests Principal, the drawer-based main screen. They cover the header and the balance bar, each
 * drawer destination, the daily and welcome rewards, sign-out, ad removal, contact, rating and
 * data deletion. Each test seeds a user on the service, adjusts globals before building Principal,
 * and then checks the screen, the globals and the service state.
 */
package com.seltario.interescompuesto

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.seltario.interescompuesto.ui.main.MisCalculosFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PrincipalTest {
    private val tienda = "https://play.google.com/store/apps/details?id=com.example.interescompuesto"

    /**
     * Navigates to a drawer item and clicks one of its buttons without idling, so callers idle
     * themselves.
     */
    private fun Principal.boton(fragmento: Int, boton: Int) = navegar(this, fragmento).requireView().findViewById<Button>(boton).performClick()

    @Test fun cajonMuestraUsuarioYAbreCadaPantalla() {
        // Globals set after usuario override its defaults, and the drawer header shows these
        // values.
        usuario("p-cajon", 340); nombre_user = "Ana"; mail = "ana@example.com"
        val p = principal()
        val nav = p.findViewById<NavigationView>(R.id.nav_view)
        assertEquals("Ana", nav.getHeaderView(0).findViewById<TextView>(R.id.navUsuario).text)
        assertEquals("ana@example.com", nav.getHeaderView(0).findViewById<TextView>(R.id.navMail).text)
        assertEquals("340", p.findViewById<TextView>(R.id.barMonedas).text)
        val pantallas = mapOf(R.id.nav_monedas to MonedasFragment::class.java, R.id.nav_quitar_publicidad to QuitarPublicidadFragment::class.java,
            R.id.nav_mis_calculos to MisCalculosFragment::class.java, R.id.nav_more_apps to MoreAppsFragment::class.java,
            R.id.nav_contacto to Contacto::class.java, R.id.nav_eliminar_cuenta to EliminarCuenta::class.java, R.id.nav_calculo to Calculo::class.java)
        // Each drawer item must show its fragment class. Rating is checked separately because it
        // opens the store instead.
        for ((item, pantalla) in pantallas) assertEquals(pantalla, navegar(p, item).javaClass)
        navegar(p, R.id.nav_valorar)
        assertEquals(tienda, siguiente()!!.dataString)
        assertTrue(nav.menu.findItem(R.id.nav_quitar_publicidad).isVisible)
        // The ads flag is read when Principal is built, so only a new Principal hides the item.
        publicidad = "NO"
        assertFalse(principal().findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_quitar_publicidad).isVisible)
    }

    @Test fun recompensasDiariaYDeBienvenidaUnaVez() {
        usuario("p-nuevo")
        // Clears this app's data for the user, so both rewards are due again on entry.
        ws("wsEliminarDatosApp.php?id=p-nuevo&idApp=$idApp")
        numero_esferas = ""; valorRecompensaBienvenida = 50
        val p = principal()
        // 50 welcome + 15 daily = 65, shown with one dialog per reward.
        esperar { p.findViewById<TextView>(R.id.barMonedas).text == "65" && ShadowDialog.getShownDialogs().size == 2 }
        esperar { recompensasEnServicio("p-nuevo", "Diaria") == 1 && recompensasEnServicio("p-nuevo", "Bienvenida") == 1 }
        escuchar()
        // A second Principal queries both rewards but grants nothing. The dialogs, the balance and
        // the counts all stay the same.
        principal()
        esperar { hechas.count { "wsConsultarRecompensa" in it } == 2 }
        assertEquals(2, ShadowDialog.getShownDialogs().size)
        assertEquals(65, puntosActuales)
        assertEquals(listOf(1, 1), listOf(recompensasEnServicio("p-nuevo", "Diaria"), recompensasEnServicio("p-nuevo", "Bienvenida")))
    }

    @Test fun recompensaDiariaSumaALosPuntosDeUnUsuarioNuevo() {
        usuario("p-diaria", 7)
        ws("wsEliminarDatosApp.php?id=p-diaria&idApp=$idApp")
        // With the welcome reward already recorded, only the daily one applies: 7 + 15 = 22.
        ws("wsRecibirRecompensaBienvenida.php?idUser=p-diaria&idApp=$idApp&fecha=$fecha&hora=$hora&cantidad=50")
        numero_esferas = ""
        principal()
        esperar { puntosEnServicio("p-diaria").getInt("puntos") == 22 }
        assertEquals(22, puntosActuales)
    }

    @Test fun salirCierraLaSesionYVuelveALogin() {
        // The sign-out path uses the late-bound auth and googleClient, so both are assigned before
        // clicking.
        usuario("p-salir"); mail = "eva@example.com"; auth = Firebase.auth
        val p = principal()
        // The Google client is built from the activity, so it is created after Principal.
        googleClient = GoogleSignIn.getClient(p, GoogleSignInOptions.DEFAULT_SIGN_IN)
        val salir = p.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<TextView>(R.id.salir)
        salir.performClick()
        assertEquals(Login::class.java.name, esperarActividad().component!!.className)
        assertEquals("", mail)
        assertEquals("USER", nombre_user)
        // A second click still returns to Login, even though the session was already cleared.
        salir.performClick()
        assertEquals(Login::class.java.name, esperarActividad().component!!.className)
    }

    @Test fun quitarPublicidadConVeinteMilMonedas() {
        usuario("p-publi", 20000)
        val p = principal()
        // Exactly 20000 is enough. The service then records ads off, 0 points and 20000 spent, and
        // the app returns to Login.
        p.boton(R.id.nav_quitar_publicidad, R.id.botonQuitarPublicidad); idle()
        dialogo().pulsar(R.id.acceptButton)
        assertEquals(Login::class.java.name, esperarActividad().component!!.className)
        val u = puntosEnServicio("p-publi")
        assertEquals(listOf("NO", 0, 20000), listOf(u.getString("publicidadInteresCompuesto"), u.getInt("puntos"), u.getInt("puntosGastados")))
    }

    @Test fun quitarPublicidadSinMonedasSuficientes() {
        usuario("p-pobre", 19999)
        val p = principal()
        p.boton(R.id.nav_quitar_publicidad, R.id.botonQuitarPublicidad); idle()
        dialogo().pulsar(R.id.acceptButton)
        // At 19999 the purchase is refused; the balance stays the same and nothing is started.
        assertEquals(p.getString(R.string.no_hay_esferas), texto(dialogo(), R.id.contenidoAlerta))
        assertEquals(19999, puntosActuales)
        assertNull(siguiente())
    }

    @Test fun contactoRegistraLaVisitaYAbreLaPagina() {
        usuario("p-contacto")
        principal().boton(R.id.nav_contacto, R.id.botonContacto)
        assertEquals(Intent.ACTION_VIEW, siguiente()!!.action)
        esperar { registrado("Acceso a Contacto") && registrado("Pulsado Contacto") }
    }

    @Test fun valorarAbreLaTienda() {
        usuario("p-valorar")
        navegar(principal(), R.id.nav_valorar)
        val i = siguiente()!!
        assertEquals(Intent.ACTION_VIEW to tienda, i.action to i.dataString)
    }

    @Test fun eliminarDatosDeLaAppYLaCuenta() {
        usuario("p-borrar"); calculoGuardado("p-borrar")
        val p = principal()
        for (boton in listOf(R.id.btEliminarSoloApp, R.id.btEliminarCuenta)) {
            p.boton(R.id.nav_eliminar_cuenta, boton); idle()
            val aviso = dialogo()
            aviso.pulsar(R.id.acceptButton)
            assertFalse(aviso.isShowing)
            val login = esperarActividad()
            assertEquals(Login::class.java.name, login.component!!.className)
            // Login is started with CLEAR_TASK; masking the flags checks that bit alone.
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
            // App-only deletion clears calculations and rewards but keeps the user. The second
            // pass deletes the account, after which the lookup reports id "0".
            if (boton == R.id.btEliminarSoloApp) {
                esperar { calculosEnServicio("p-borrar") == 0 && recompensasEnServicio("p-borrar", "Diaria") == 0 }
                assertEquals("p-borrar", puntosEnServicio("p-borrar").getString("id"))
            }
        }
        esperar { puntosEnServicio("p-borrar").getString("id") == "0" }
    }
}
