/*
 * Builds the compound-interest input screen, turns four text fields and three spinner choices into
 * a future value, and shows the breakdown in a dialog. From that dialog the figures can be shared
 * as plain text or sent by GET request from the save button. Spinner listeners copy the selected
 * labels into fields that the Calcular click handler reads later, so the selection current at
 * click time is the one used. Each click resets result and res, computes either a yearly
 * compounding loop or the annuity formula, then fills the dialog views and shareMessage together,
 * line by line. Ads run alongside: the banner loads once its container is laid out, and an
 * interstitial is preloaded, shown on a click and reloaded straight after.
 */
package com.seltario.interescompuesto

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.google.ads.mediation.facebook.FacebookAdapter
import com.google.ads.mediation.facebook.FacebookExtras
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import java.text.NumberFormat
import java.util.Currency
import kotlin.math.pow
import org.json.JSONException

/**
 * Fragmento donde se crea toda la interfaz del usuario y se rellena con los valores que el usuario introduzca y tras pulsar
 * sobre el botón de calcular se abre un diálogo con los resultados del cálculo del interés compuesto. En este
 * ventana también se guardará el cálculo y se podrá compartir con otras aplicaciones
 */
class Calculo : Fragment() {
    /**
     * Formatted final capital. It is rebuilt on every click and shown both in the dialog and in
     * shareMessage.
     */
    var result = ""
    /**
     * Running product for the no-contribution branch. It is reset to 1.0 on each click so earlier
     * results do not compound into the next one.
     */
    var res = 1.0
    /**
     * Simple-interest value and its gap to the compound result. Both are set only in the branch
     * without contributions.
     */
    var intSimple = ""
    var dif = ""
    /**
     * ISO 4217 code passed to Currency.getInstance, which throws IllegalArgumentException for any
     * other text. It stays "EUR" until the currency spinner delivers a selection.
     */
    var moneda = "EUR"
    /**
     * Spinner label text. The when blocks in the click handler match it against both Spanish and
     * English labels.
     */
    var tipoAportacion = "Anual"
    var tipoDuracion = "años"
    var tipoRentabilidad = "Anual"
    var adview: AdView? = null
    private lateinit var adContainerView: FrameLayout
    private var mInterstitialAd: InterstitialAd? = null
    var shareMessage = ""
    private var viewModel: CalculoViewModel? = null
    /**
     * Assigned in onCreateView before either ad loader runs. cargarBanner and cargarIntersticial
     * read it, and lateinit would throw if they ran first.
     */
    private lateinit var contextoMeTienes: Context

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        // The view model is scoped to this fragment, so it is kept across configuration changes of
        // the same fragment.
        viewModel = ViewModelProvider(this).get(CalculoViewModel::class.java)
        val view = inflater.inflate(R.layout.calculo_fragment, container, false)

        /* ------ INI-ANUNCIO --------*/

        contextoMeTienes = view.context
        // Starts the Mobile Ads SDK with an empty completion callback. Ad loads below do not wait
        // for it to finish.
        MobileAds.initialize(contextoMeTienes) {}
        adContainerView = view.findViewById(R.id.ad_view_container)

        // "NO" hides the banner container, and INVISIBLE keeps its layout space. Any other value
        // loads ads, but the click handler shows the interstitial only when the value is "SI".
        if (publicidad == "NO") adContainerView.visibility = View.INVISIBLE
        else {
            cargarIntersticial()
            // idAnuncio is shared with cargarIntersticial, which also writes it. Setting the
            // banner id after that call keeps the banner from loading with the interstitial id.
            idAnuncio = "ca-app-pub-XXXXXXXXXXXXXXXX/BANNER_AD_UNIT_ID"
            if (enPruebas) idAnuncio = testBanner

            // Posting defers the banner until the container has been measured, so
            // getAdaptiveAdSize can read a non-zero width.
            adContainerView.post { cargarBanner() }
        }

        /* ------ FIN-ANUNCIO --------*/

        val capInicial = view.findViewById<EditText>(R.id.valorCapitalInicial)
        val aportacion = view.findViewById<EditText>(R.id.valorAportacion)
        val duracion = view.findViewById<EditText>(R.id.valorDuracion)
        val rentabilidad = view.findViewById<EditText>(R.id.valorRentabilidad)

        var resultado = 0.0
        val scroll = view.findViewById<ScrollView>(R.id.svScroll)
        // The duration unit is taken once from the label text, not from a spinner, and is reused
        // in the dialog, the share text and the save URL.
        tipoDuracion = view.findViewById<TextView>(R.id.txtDuracion).text.toString()

        // Each listener stores the item's toString into a field. A null adapter would store the
        // text "null".
        view.findViewById<Spinner>(R.id.moneda).onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?,  p1: View?, pos: Int, id: Long) {
                println("TRACEO MONEDA --> " + p0?.getItemAtPosition(pos))
                moneda = p0?.getItemAtPosition(pos).toString()
            }
            override fun onNothingSelected(p0: AdapterView<*>?) {}
        }

        view.findViewById<Spinner>(R.id.spAportacion).onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?,  p1: View?, pos: Int, id: Long) {
                println("TRACEO APORTACION --> " + p0?.getItemAtPosition(pos))
                tipoAportacion = p0?.getItemAtPosition(pos).toString()
            }
            override fun onNothingSelected(p0: AdapterView<*>?) {}
        }

        view.findViewById<Spinner>(R.id.spRentabilidad).onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?,  p1: View?, pos: Int, id: Long) {
                println("TRACEO RENTABILIDAD --> " + p0?.getItemAtPosition(pos))
                tipoRentabilidad = p0?.getItemAtPosition(pos).toString()
            }
            override fun onNothingSelected(p0: AdapterView<*>?) {}
        }

        view.findViewById<Button>(R.id.btCalcular).setOnClickListener {
            result = ""
            res = 1.0

            // show is skipped while no interstitial is loaded. Reloading right after means the
            // next click can show a fresh ad.
            if (publicidad == "SI") {
                mInterstitialAd?.show(requireActivity())
                cargarIntersticial()
            }

            // Scrolls the form down by the scroll view's bottom coordinate.
            scroll.smoothScrollBy(scroll.bottom, scroll.bottom)
            if (capInicial.text.toString().toDoubleOrNull() == null) capInicial.setText("0")
            if (aportacion.text.toString().toDoubleOrNull() == null) aportacion.setText("0")
            if (duracion.text.toString().toDoubleOrNull() == null) duracion.setText("0")
            if (rentabilidad.text.toString().toDoubleOrNull() == null) rentabilidad.setText("0")

            val capitalInicial = capInicial.text.toString().toDouble()
            val numAportacion = aportacion.text.toString().toDouble()
            val numDuracion = duracion.text.toString().toDouble()
            var numRentabilidad = rentabilidad.text.toString().toDouble()

            val currencyFormat = NumberFormat.getCurrencyInstance()
            currencyFormat.currency = Currency.getInstance(moneda)
            val percentFormat = NumberFormat.getPercentInstance()
            var tipoPago = 1.0
            var tipoApor = 1.0

            shareMessage = getText(R.string.shared_titulo).toString()+"\n\n"

            // The branch is chosen on the raw text, so "0.0" or "00" takes the contribution
            // branch. There numAportacion is 0, so only tramo1 counts.
            if (aportacion.text.toString() =="" || aportacion.text.toString() == "0") {
                println("Calculo sin aportaciones")
                val ir: Double = 1 + numRentabilidad / 100
                // Compounds once per whole year. The duration is truncated, so 2.7 gives two
                // iterations, and 0 or a negative value leaves res at 1, giving the bare capital.
                // Example: 1000 at 5% for 3 years gives 1.05^3·1000 ≈ 1157.63.
                for (i in 1..numDuracion.toInt()) res *= ir
                res *= capitalInicial
                resultado = res
                result = currencyFormat.format(res)
                println("//TRACEO RESULTADO -->" + currencyFormat.format(res))
                // Simple interest on the same inputs. For 1000 at 5% over 3 years it is
                // (1+0.15)·1000 = 1150, so dif ≈ 7.63.
                intSimple = currencyFormat.format((1+(numRentabilidad/100)*numDuracion)*capitalInicial)
                dif = currencyFormat.format(res-((1+(numRentabilidad/100)*numDuracion)*capitalInicial))

            } else {
                println("Calculo con aportaciones")

                // Converts a period label into times per year. Only the listed labels map; any
                // other label, "Anual" included, counts as once a year.
                tipoPago = when (tipoRentabilidad) {
                    "Semestral", "Semiannual" -> 2.0
                    "Cuatrimestral" -> 3.0
                    "Trimestral", "Quarterly" -> 4.0
                    "Mensual", "Monthly" -> 12.0
                    else -> 1.0
                }

                tipoApor = when (tipoAportacion) {
                    "Semestral", "Semiannual" -> 2.0
                    "Cuatrimestral" -> 3.0
                    "Trimestral", "Quarterly" -> 4.0
                    "Mensual", "Monthly" -> 12.0
                    else -> 1.0
                }

                // T1: capital inicial capitalizado
                val baseT1 = 1 + ((numRentabilidad / 100.0)/tipoPago)
                Log.d(TAG,  "1 + (("+numRentabilidad+" / 100.0)/"+tipoPago+") = "+baseT1 )
                // Total number of interest periods. For example, 1 year with monthly payment gives
                // 12.
                val expT1 = numDuracion*tipoPago
                Log.d(TAG,  numDuracion.toString()+" * "+tipoPago )
                val potT1 = baseT1.pow(expT1)
                Log.d(TAG,  baseT1.toString()+" elevado a "+expT1 )
                Log.d(TAG,  "resultado =  "+capitalInicial+" * "+potT1 )
                val tramo1 = potT1 * capitalInicial
                Log.d(TAG,  "TRAMO 1 --> $tramo1" )

                // T2: aportaciones capitalizadas
                val baseT2 = 1 + ((numRentabilidad / 100.0)/tipoPago)
                Log.d(TAG,  "1 + (("+numRentabilidad+" / 100.0)/"+tipoPago+") = "+baseT2 )
                val expT2 = numDuracion*tipoPago
                Log.d(TAG,  numDuracion.toString()+" * "+tipoPago )
                // Growth factor minus one, which is the annuity numerator before it is scaled by
                // the contribution amount.
                val potT2 = baseT2.pow(expT2) - 1
                Log.d(TAG,  "("+baseT2+" elevado a "+expT2+ ") - 1 = "+potT2 )
                val tramo2 = potT2 * numAportacion
                Log.d(TAG,  "TRAMO 2 --> $tramo2" )

                // T3: divisor según la periodicidad de las aportaciones
                val baseT3 = 1 + ((numRentabilidad / 100.0)/tipoPago)
                Log.d(TAG,  "1 + (("+numRentabilidad+" / 100.0)/"+tipoPago+") = "+baseT3 )
                // Interest periods per contribution interval. Quarterly interest with monthly
                // contributions gives 4/12 ≈ 0.333, so tramo3 is the rate earned between two
                // contributions. Monthly interest with yearly contributions gives 12, and 1.01^12
                // − 1 ≈ 0.1268.
                val expT3 = tipoPago/tipoApor
                Log.d(TAG,  tipoPago.toString() +" / "+ tipoApor +" = "+expT3 )
                val tramo3 = baseT3.pow(expT3) - 1
                Log.d(TAG,  "("+baseT3+" elevado a "+expT3+") - 1 = "+tramo3 )
                Log.d(TAG,  "TRAMO 3 --> $tramo3" )

                // Future value of capital plus contributions. Example: 1000 initial, 100 monthly,
                // 12% paid monthly, 1 year gives tramo1 = 1000·1.01^12 ≈ 1126.83, tramo2 ≈ 12.68,
                // tramo3 = 0.01, total ≈ 2395.08. With a rate of 0, tramo3 is 0 and the contributions
                // are simply added up.
                val total = tramo1 + if (tramo3 == 0.0) numAportacion * tipoApor * numDuracion else tramo2 / tramo3
                Log.d(TAG,  "resultado = "+tramo2+" / "+tramo3 )

                resultado = total

                result = currencyFormat.format(total)
                println("//TRACEO RESULTADO -->" + currencyFormat.format(total))

            }

            /* ------ INICIO-DIALOGO-RESULTADOS ------ */

            val dialogo = Dialog(view.context)
            // Widens the dialog to full screen width with content height. The transparent
            // background lets the layout draw its own shape.
            dialogo.window!!.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT
            )
            dialogo.window!!.attributes.windowAnimations = android.R.style.Animation_Dialog
            dialogo.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialogo.setCancelable(true)
            dialogo.setContentView(R.layout.dialogo_resultado)

            dialogo.findViewById<TextView>(R.id.resultadoCapitalInicial).text = currencyFormat.format(capitalInicial)
            shareMessage += getString(R.string.capital_inicial)+" => " + currencyFormat.format(capitalInicial)+"\n\n"
            dialogo.findViewById<TextView>(R.id.resultadoAportacion).text = currencyFormat.format(numAportacion)+" "+tipoAportacion
            shareMessage += getString(R.string.aportacion)+" => " + currencyFormat.format(numAportacion)+" "+tipoAportacion+"\n\n"
            // The duration is shown as a whole number, matching the truncation in the yearly loop.
            dialogo.findViewById<TextView>(R.id.resultadoDuracion).text = numDuracion.toInt().toString()+" "+tipoDuracion
            shareMessage += getString(R.string.duracion)+" => " + numDuracion.toInt().toString()+" "+tipoDuracion+"\n\n"
            // The rate is turned into a fraction because the percent formatter multiplies by 100.
            // From here on it is also the fraction that is sent as rentabilidad_anual in the save
            // URL.
            numRentabilidad /= 100.0
            dialogo.findViewById<TextView>(R.id.resultadoRentabilidad).text = percentFormat.format(numRentabilidad)
            shareMessage += getString(R.string.rentabilidad)+" => " + percentFormat.format(numRentabilidad)+"\n\n"
            dialogo.findViewById<TextView>(R.id.resultadoCapitalFinal).text = result
            shareMessage += getString(R.string.capital_final)+" => " + result+"\n\n"
            // Money paid in is capital plus contributions per year times years. With the example
            // from the formula comment this is 1000 + 100·12·1 = 2200, so interest is ≈ 195.08 and
            // the rate ≈ 0.0887. When capital and contributions are both 0, the ratio below is 0/0
            // and becomes NaN.
            var depoTotal = capitalInicial+(numAportacion * tipoApor * numDuracion)
            dialogo.findViewById<TextView>(R.id.resultadoDepositosTotales).text = currencyFormat.format(depoTotal)
            shareMessage += getString(R.string.aportaciones_total)+" => " + currencyFormat.format(depoTotal)+"\n\n"
            var interes_total = resultado-depoTotal
            dialogo.findViewById<TextView>(R.id.resultadoInteresTotal).text = currencyFormat.format(interes_total)
            shareMessage += getString(R.string.interes_total)+" => " + currencyFormat.format(interes_total)+"\n\n"
            var tasa_interes=(resultado/depoTotal)-1
            dialogo.findViewById<TextView>(R.id.resultadoPorcentajeInteres).text = percentFormat.format(tasa_interes)
            shareMessage += getString(R.string.tasa_interes_total)+" => " + percentFormat.format(tasa_interes)+"\n\n"
            shareMessage += getString(R.string.shared_enlace)+"https://play.google.com/store/apps/details?id=com.example.interescompuesto&hl=es&gl=US"


            /* ------ INICIO-RESULTADOS -> ACEPTAR ---------------------*/
            dialogo.findViewById<Button>(R.id.acceptButton).setOnClickListener {
                dialogo.dismiss()
            }

            /* ------ INICIO-RESULTADOS -> COMPARTIR -------------------*/
            dialogo.findViewById<Button>(R.id.sharedButton).setOnClickListener {
                // Calls historial with the share label before the system chooser opens, so it runs
                // even if the user cancels the chooser.
                historial("COMPARTIR CALCULO", nombreApp, "0")
                val sendIntent: Intent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_TEXT, shareMessage)
                    type = "text/plain"
                }

                val shareIntent = Intent.createChooser(sendIntent, "Share To:")
                startActivity(shareIntent)
            }

            /* ------ INICIO-RESULTADOS -> GUARDAR ---------------------*/
            dialogo.findViewById<Button>(R.id.saveButton).setOnClickListener {
                // Runs before fecha and hora are read into the URL below.
                obtenerHora()
                // Values are appended without per-parameter encoding. The replacements after
                // toString act on the whole finished string, including the base url.
                val URL = StringBuilder().append(url).append("wsNuevoCalculoInteres.php?").append("idUser=").append(id_user)
                    .append("&fecha=").append(fecha)
                    .append("&hora=").append(hora)
                    .append("&divisa=").append(moneda)
                    .append("&capital_inicial=").append(capitalInicial)
                    .append("&cantidad_aportacion=").append(numAportacion)
                    .append("&periodo_aportacion=").append(tipoAportacion)
                    .append("&cantidad_duracion=").append(numDuracion)
                    .append("&periodo_duracion=").append(tipoDuracion)
                    .append("&rentabilidad_anual=").append(numRentabilidad)
                    .append("&periodo_pago_intereses=").append(tipoRentabilidad)
                    .append("&capital_final=").append(resultado)
                    .append("&aportacion_total=").append(depoTotal)
                    .append("&intereses_totales=").append(interes_total)
                    .append("&tasa_interes_total=").append(tasa_interes)
                    .toString().replace(" ", "%20")
                    .replace("€", "%80")
                    .replace(",", "%82")
                    .replace("$", "%24")
                    .replace("£", "%a3")
                    .replace("¥", "%a5")

                println("//TRACEO actualizarPuntos URL --> $URL")
                // Volley calls one of the two lambdas on the main thread. A first "calculo" object
                // whose idUser is "ERROR" means failure, and anything else counts as saved.
                json = JsonObjectRequest(Request.Method.GET, URL, null,
                    { response ->
                        val jCalculo = response.optJSONArray("calculo")
                        try {
                            if (jCalculo.getJSONObject(0).getString("idUser") == "ERROR") {
                                mostrarAviso(
                                    dialogo.context,
                                    (getString(R.string.error)),
                                    "",
                                    (getString(R.string.error_guardar))
                                )
                            } else {
                                mostrarAviso(
                                    dialogo.context,
                                    (getString(R.string.guardar)),
                                    "",
                                    (getString(R.string.guardado_realizado))
                                )
                                historial("CALCULO GUARDADO", nombreApp, "0")
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    },
                    { error ->
                        println("//TRACEO ERROR guardar calculo --> ${error.message}")
                        // Network or HTTP failures show the same error notice as an "ERROR" reply.
                        mostrarAviso(dialogo.context, (getString(R.string.error)), "", (getString(R.string.error_guardar)))
                    })
                // Enqueues on the shared request queue. When request is null, nothing is sent and
                // no notice appears.
                request?.add(json)

            }
            dialogo.show()
        }  // btCalcular.setOnClickListener

        return view
    }

    /* ------ INICIO-ANUNCIO --------*/
    companion object {
        fun newInstance() = Calculo()
    }

    /**
     * Must run after the container is laid out (see the post in onCreateView). Creates the AdView,
     * adds it to the container, sizes it and starts an asynchronous load with Facebook mediation
     * extras.
     */
    fun cargarBanner() {
        Log.d(TAG, idAnuncio)
        adview = AdView(contextoMeTienes)
        adview!!.adUnitId = idAnuncio
        adContainerView.addView(adview)

        val adSize: AdSize = getAdaptiveAdSize()
        adview!!.adSize = adSize

        val extras = FacebookExtras().build()
        val adRequest = AdRequest.Builder()
            .addNetworkExtrasBundle(FacebookAdapter::class.java, extras)
            .build()

        // Start loading the ad in the background.
        adview!!.loadAd(adRequest)
    }

    /**
     * Converts the container width from pixels to dp for the adaptive banner, falling back to the
     * screen width when the container is not yet measured. Example: 1080 px at density 2.75 gives
     * 392 dp.
     */
    private fun getAdaptiveAdSize(): AdSize {
        val display = adContainerView.rootView.display
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val density = outMetrics.density
        var adWidthPixels = adContainerView.width.toFloat()
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(contextoMeTienes, adWidth)
    }

    /**
     * Loads an interstitial asynchronously. mInterstitialAd is set only on success and is cleared
     * when the ad is dismissed, so each loaded ad is shown at most once. A failed load only logs,
     * which leaves the field null until a later call succeeds.
     */
    fun cargarIntersticial() {
        val adCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                mInterstitialAd = null
            }
        }

        // Overwrites the shared idAnuncio. After the first click, that variable holds the
        // interstitial id rather than the banner id.
        idAnuncio = "ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_AD_UNIT_ID"
        if (enPruebas) idAnuncio = testIntersticial

        val extras = FacebookExtras().build()
        val adRequest = AdRequest.Builder()
            .addNetworkExtrasBundle(FacebookAdapter::class.java, extras)
            .build()

        InterstitialAd.load(contextoMeTienes, idAnuncio, adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                mInterstitialAd = interstitialAd
                mInterstitialAd?.fullScreenContentCallback = adCallback
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                Log.d(TAG, "No carga intersticial")
            }
        })
    }
    /* ------ FIN-ANUNCIO --------*/
}  // CALCULO
