/*
 * Tests the Login activity. Three policy switches gate both entry buttons. Anonymous entry uses
 * the device's ANDROID_ID as the user id. Google sign-in is simulated by capturing the activity
 * started for a result and feeding back an intent with an idToken extra. The outcome is checked on
 * the globals and by querying the service.
 */
package com.seltario.interescompuesto

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.util.Base64
import androidx.appcompat.widget.SwitchCompat
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val switches = listOf(R.id.privacidad, R.id.terminos, R.id.cookies)

    private fun login(dispositivo: String = "disp", apagado: Int? = null): Login {
        // Set before building the activity so that Login reads this device id; anonymous entry
        // then uses it as id_user.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, dispositivo)
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        // Every switch is checked except apagado; with null, all three are on.
        for (s in switches) login.findViewById<SwitchCompat>(s).isChecked = s != apagado
        return login
    }

    /**
     * Builds a three-part, dot-separated token whose middle part is unpadded URL-safe Base64 of a
     * JSON claims object. The sub, name and email claims end up in id_user, nombre_user and mail.
     */
    private fun token(sub: String, nombre: String) = "cabecera." + Base64.encodeToString(
        JSONObject().put("sub", sub).put("name", nombre).put("email", "$sub@example.com")
            .put("picture", "https://example.com/$sub.png").toString().toByteArray(),
        Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) + ".firma"

    /** Google sign-in up to the result that the host hands back. */
    private fun conGoogle(login: Login, idToken: String?) {
        login.pulsar(R.id.login)
        // The sign-in start is also queued as a plain started activity. Popping it here keeps
        // later waits from returning it instead of Principal.
        val peticion = shadowOf(login).nextStartedActivityForResult
        siguiente()
        // Clears the recorded requests so that only traffic caused by the result is seen.
        escuchar()
        shadowOf(login).receiveResult(peticion.intent, Activity.RESULT_OK, Intent().putExtra("idToken", idToken))
        idle()
    }

    @Test fun politicasAbrenYDejanEntrar() {
        val login = login()
        login.pulsar(R.id.verPoliticas)
        assertEquals(Intent.ACTION_VIEW, siguiente()!!.action)
        login.pulsar(R.id.nologin)
        assertEquals(login.getString(R.string.acceso_sin_login), texto(dialogo(), R.id.tituloAlerta))
        login.pulsar(R.id.login)
        assertEquals(RC_SIGN_IN, shadowOf(login).nextStartedActivityForResult.requestCode)
    }

    @Test fun unaPoliticaSinAceptarNoDejaEntrar() {
        // Three switches times two buttons gives six cases, each on a fresh Login. None of them
        // may start an activity.
        for (apagado in switches) for (boton in listOf(R.id.login, R.id.nologin)) {
            val login = login(apagado = apagado)
            login.pulsar(boton)
            assertEquals(login.getString(R.string.aviso_aceptar_politicas), texto(dialogo(), R.id.contenidoAlerta))
            assertNull(siguiente())
        }
    }

    @Test fun entrarSinCuentaCreaElUsuario() {
        val login = login("disp-nuevo")
        login.pulsar(R.id.nologin)
        escuchar()
        // The recorder is reset before accepting, so "Usuario creado" must come from this entry.
        dialogo().pulsar(R.id.acceptButton)
        assertEquals(Principal::class.java.name, esperarActividad().component!!.className)
        assertEquals("disp-nuevo", id_user)
        assertEquals("disp-nuevo", puntosEnServicio("disp-nuevo").getString("id"))
        // A newly created user receives a welcome reward of 50.
        assertEquals(50, valorRecompensaBienvenida)
        esperar { registrado("Usuario creado") }
    }

    @Test fun entrarSinCuentaCargaUnUsuarioConocido() {
        ws("wsNuevoUsuario.php?id=disp-conocido&alias=USER&idioma=en&app=COMPOUNDINTEREST")
        // Seeds 120 points with ads removed, so loading the user must yield 120 and "NO".
        ws("wsQuitarPublicidad.php?idUser=disp-conocido&puntos=120&puntosGastados=20000&puntosTotales=20120&idApp=$idApp")
        val login = login("disp-conocido")
        login.pulsar(R.id.nologin)
        dialogo().pulsar(R.id.acceptButton)
        esperarActividad()
        assertEquals(120, puntosActuales)
        assertEquals("NO", publicidad)
    }

    @Test fun entrarConGoogle() {
        conGoogle(login("disp-g1"), token("google-1", "Ana"))
        assertEquals(Principal::class.java.name, esperarActividad().component!!.className)
        assertEquals("google-1", id_user)
        assertEquals("Ana", nombre_user)
        assertEquals("google-1@example.com", mail)
        assertEquals("google-1", puntosEnServicio("google-1").getString("id"))
    }

    @Test fun googleEnUnDispositivoConDatosPideVincularlos() {
        // The device already has a service user in both rounds. Accepting links the Google uid to
        // the device id, while cancelling keeps the Google account as its own user.
        for ((boton, usuario) in listOf(R.id.acceptButton to "disp-g2", R.id.cancelButton to "google-3")) {
            val dispositivo = "disp-" + usuario
            ws("wsNuevoUsuario.php?id=$dispositivo&alias=USER&idioma=en&app=COMPOUNDINTEREST")
            val login = login(dispositivo)
            conGoogle(login, token(usuario, "Eva"))
            // The linking prompt appears only after an asynchronous lookup, so the test waits for
            // its title.
            esperar { ShadowDialog.getLatestDialog()?.findViewById<android.widget.TextView>(R.id.tituloAlerta)?.text == login.getString(R.string.acceso_google) }
            val aviso = dialogo()
            aviso.pulsar(boton)
            assertFalse(aviso.isShowing)
            esperarActividad()
            val enlazado = { ws("wsObtenerId.php?uid=$usuario").getJSONArray("usuarios").getJSONObject(0).getString("id") }
            if (boton == R.id.acceptButton) esperar { enlazado() == dispositivo }
            else assertEquals(usuario, puntosEnServicio(usuario).getString("id"))
        }
    }

    @Test fun unAccesoFallidoNoEntra() {
        val login = login("disp-fallo")
        // A null token shows nothing. A malformed one shows error_firebase, and neither starts an
        // activity.
        conGoogle(login, null)
        assertEquals(0, ShadowDialog.getShownDialogs().size)
        conGoogle(login, "no-es-un-token")
        esperar { ShadowDialog.getShownDialogs().isNotEmpty() }
        assertEquals(login.getString(R.string.error_firebase), texto(dialogo(), R.id.contenidoAlerta))
        assertNull(siguiente())
    }
}
