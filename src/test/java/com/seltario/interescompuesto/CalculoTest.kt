/*
 * Tests the Calculo fragment, reached through Principal's drawer. Each test first registers a user
 * on the web-service replacement, then calcular fills the four inputs and both period spinners and
 * returns the results dialog. Saving runs over the network, so the tests wait for a new dialog to
 * replace the results and then query the service directly to check what was stored.
 */
package com.seltario.interescompuesto

import android.app.Dialog
import android.content.Intent
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Spinner
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.NumberFormat
import java.util.Currency

@RunWith(RobolectricTestRunner::class)
class CalculoTest {
    /**
     * Uses the default locale's currency format with EUR, so the expected strings match the
     * dialog's formatted amounts.
     */
    private val euros = NumberFormat.getCurrencyInstance().apply { currency = Currency.getInstance("EUR") }
    private lateinit var calculo: Calculo

    /** Fills Calculo on Principal's start screen; "" leaves a field empty. Returns the results dialog. */
    private fun calcular(capital: String, aportacion: String, anios: String, tasa: String, periodo: Int = 0): Dialog {
        calculo = navegar(principal(), R.id.nav_calculo) as Calculo
        val v = calculo.requireView()
        for ((id, valor) in listOf(R.id.valorCapitalInicial to capital, R.id.valorAportacion to aportacion,
                R.id.valorDuracion to anios, R.id.valorRentabilidad to tasa)) v.findViewById<EditText>(id).setText(valor)
        // Both spinners get the same index, so contributions and interest share a period. Index 4
        // reads "Mensual", as asserted below.
        for (id in listOf(R.id.spAportacion, R.id.spRentabilidad)) v.findViewById<Spinner>(id).setSelection(periodo)
        // Lets the spinner selections settle before the click; the second idle runs the click and
        // shows the dialog.
        idle()
        v.findViewById<android.view.View>(R.id.btCalcular).performClick()
        idle()
        return dialogo()
    }

    @Test fun calcularCompartirYGuardar() {
        usuario("c-guardar")
        // 1000 plus 100 a month for 1 year at 12% monthly gives 2395.08. Deposits are 1000 +
        // 12·100 = 2200, and interest is 2395.08 − 2200 = 195.08.
        val d = calcular("1000", "100", "1", "12", 4)
        assertEquals("Mensual", calculo.tipoAportacion)
        assertEquals(euros.format(2395.08), texto(d, R.id.resultadoCapitalFinal))
        assertEquals(euros.format(2200.0), texto(d, R.id.resultadoDepositosTotales))
        assertEquals(euros.format(195.08), texto(d, R.id.resultadoInteresTotal))
        // 195.08 / 2200 ≈ 0.0887 shows rounded to a whole "9%", while the service stores four
        // decimals (checked below).
        assertEquals("9%", texto(d, R.id.resultadoPorcentajeInteres))
        assertEquals("12%", texto(d, R.id.resultadoRentabilidad))
        assertEquals("1 años", texto(d, R.id.resultadoDuracion))
        assertTrue(calculo.requireView().findViewById<FrameLayout>(R.id.ad_view_container).getChildAt(0) is AdView)
        d.pulsar(R.id.sharedButton)
        val compartir = siguiente()!!
        assertEquals(Intent.ACTION_CHOOSER, compartir.action)
        assertTrue(compartir.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains(euros.format(2395.08)))
        d.pulsar(R.id.saveButton)
        // The save answers asynchronously; the test waits until a different dialog replaces d.
        esperar { dialogo() !== d }
        assertEquals(app.getString(R.string.guardado_realizado), texto(dialogo(), R.id.contenidoAlerta))
        val guardado = ws("wsConsultarCalculos.php?idUser=c-guardar").getJSONArray("calculos").getJSONObject(0)
        assertEquals(0.0887, guardado.getString("tasa_interes_total").toDouble(), 0.0001)
    }

    @Test fun sinAportacionesYCamposVacios() {
        usuario("c-simple")
        // An empty contribution counts as 0 and is written back into the field: 1000·1.1² = 1210.
        val d = calcular("1000", "", "2", "10")
        assertEquals(euros.format(1210.0), texto(d, R.id.resultadoCapitalFinal))
        assertEquals("0", calculo.requireView().findViewById<EditText>(R.id.valorAportacion).text.toString())
        // With every field empty the result is 0. The dialog is dismissed before the next calcular
        // call builds a fresh Principal.
        assertEquals(euros.format(0.0), texto(calcular("", "", "", "").also { it.dismiss() }, R.id.resultadoCapitalFinal))
        // A lone "." parses like an empty field, so the result matches the 1210 case.
        assertEquals(euros.format(1210.0), texto(calcular("1000", ".", "2", "10"), R.id.resultadoCapitalFinal))
    }

    @Test fun aportacionesSinRentabilidadSeSuman() {
        usuario("c-cero")
        // Index 0 means one contribution a year. At 0%, 1000 + 2·100 = 1200 with no interest.
        val d = calcular("1000", "100", "2", "0")
        assertEquals(euros.format(1200.0), texto(d, R.id.resultadoCapitalFinal))
        assertEquals(euros.format(0.0), texto(d, R.id.resultadoInteresTotal))
    }

    @Test fun cadaPeriodoCapitalizaSusVeces() {
        usuario("c-periodos")
        // Index n means 1, 2, 3, 4 or 12 periods a year, with each contribution at period end. For
        // example, index 1 gives 100·1.06 + 100 = 206, and index 4 gives 100·(1.01¹² − 1)/0.01 =
        // 1268.25.
        val esperado = listOf(100.0, 206.0, 312.16, 418.36, 1268.25)
        for ((periodo, total) in esperado.withIndex()) {
            val d = calcular("", "100", "1", "12", periodo)
            assertEquals(euros.format(total), texto(d, R.id.resultadoCapitalFinal))
            d.dismiss()
        }
    }

    @Test fun guardarSinUsuarioMuestraElError() {
        // The user is registered, but id_user then points to an id the service lacks, so the save
        // fails.
        usuario("c-error"); id_user = "c-desconocido"
        val d = calcular("1000", "", "1", "5")
        d.pulsar(R.id.saveButton)
        esperar { dialogo() !== d }
        assertEquals(app.getString(R.string.error_guardar), texto(dialogo(), R.id.contenidoAlerta))
        assertEquals(0, calculosEnServicio("c-desconocido"))
    }
}
