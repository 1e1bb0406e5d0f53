/*
 * Shows the user's saved calculations in a one-column list and, unless ads are switched off, an
 * adaptive banner. onCreateView stores the RecyclerView in the shared grid, decides on the banner
 * and calls cargarListado. cargarListado asks the web service for the rows through Volley, turns
 * each one into a MiCalculo in the shared arraydir and sets a MiCalculoAdapter on grid. The banner
 * is built in cargarBanner, which is posted so that getAdaptiveAdSize can read a laid-out
 * container width.
 */
package com.seltario.interescompuesto.ui.main

import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.google.ads.mediation.facebook.FacebookAdapter
import com.google.ads.mediation.facebook.FacebookExtras
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.seltario.interescompuesto.MiCalculo
import com.seltario.interescompuesto.MiCalculoAdapter
import com.seltario.interescompuesto.R
import com.seltario.interescompuesto.arraydir
import com.seltario.interescompuesto.enPruebas
import com.seltario.interescompuesto.grid
import com.seltario.interescompuesto.id_user
import com.seltario.interescompuesto.idAnuncio
import com.seltario.interescompuesto.json
import com.seltario.interescompuesto.publicidad
import com.seltario.interescompuesto.request
import com.seltario.interescompuesto.TAG
import com.seltario.interescompuesto.testBanner
import com.seltario.interescompuesto.url

import org.json.JSONArray
import org.json.JSONException

class MisCalculosFragment : Fragment() {
    private lateinit var adContainerView : FrameLayout
    /**
     * Context of the inflated root, set in onCreateView; cargarBanner and getAdaptiveAdSize read
     * it, so they must not run before onCreateView.
     */
    private lateinit var contextoMeTienes: Context
    private lateinit var misCal : MiCalculo
    var adview : AdView? = null

    companion object {
        fun newInstance() = MisCalculosFragment()
    }

    private var viewModel: MisCalculosViewModel? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.mis_calculos_fragment, container, false)
        grid = root.findViewById(R.id.rcListado)
        grid.layoutManager = GridLayoutManager(root.context,1)
        contextoMeTienes = root.context

        // Rellenamos la var adContainerView con la vista del contenedor para luego pasarsela al metodo de anuncio
        adContainerView = root.findViewById(R.id.ad_view_container)
        // With publicidad "NO" the container is made INVISIBLE, so it keeps its layout space, and
        // no AdView is created.
        if (publicidad == "NO"){
            adContainerView.visibility = View.INVISIBLE
        } else {
            // ---------- (BANNER) ---------------
            idAnuncio = "YOUR_AD_UNIT_ID"
            if (enPruebas) { idAnuncio = testBanner }           // Si estas en pruebas cambiamos
            // post runs cargarBanner later on the UI thread, after this method returns, giving
            // layout a chance to set the container width that getAdaptiveAdSize reads.
            adContainerView.post { cargarBanner() }
        }
        cargarListado()
        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(this).get(MisCalculosViewModel::class.java)
        // TODO: Use the ViewModel
    }

    fun cargarListado (){
        val consulta = "wsConsultarCalculos.php?idUser=" + id_user
        // Spaces in id_user are encoded as %20; no other characters are escaped.
        val envio = (url + consulta).replace(" ", "%20")
        println("//TRACEO URL --> " + envio)
        // arraydir is cleared when the request is sent, not when the answer arrives, and the
        // response only appends to it.
        arraydir.clear()
        json = JsonObjectRequest(
            Request.Method.GET, envio, null,
            Response.Listener { response ->
                val json_array = response.optJSONArray("calculos") ?: JSONArray()
                try {
                    println(TAG + "LONGITUD: " + json_array.length())
                    val longitud = json_array.length()
                    if (longitud > 0) {
                        for (j in 0 until longitud) {
                            // getString throws JSONException when a key is missing; the catch
                            // below ends the loop there, keeping the rows already added but
                            // skipping the adapter assignment.
                            val fila = json_array.getJSONObject(j)
                            val fecha = fila.getString("fecha")
                            val hora = fila.getString("hora")
                            val divisa = fila.getString("divisa")
                            val capital_inicial = fila.getString("capital_inicial")
                            val cantidad_aportacion = fila.getString("cantidad_aportacion")
                            val periodo_aportacion = fila.getString("periodo_aportacion")
                            val cantidad_duracion = fila.getString("cantidad_duracion")
                            val periodo_duracion = fila.getString("periodo_duracion")
                            val rentabilidad_anual = fila.getString("rentabilidad_anual")
                            val periodo_pago_intereses = fila.getString("periodo_pago_intereses")
                            val capital_final = fila.getString("capital_final")
                            val aportacion_total = fila.getString("aportacion_total")
                            val intereses_totales = fila.getString("intereses_totales")
                            val tasa_interes_total = fila.getString("tasa_interes_total")

                            // Metemos las variables en el objeto
                            misCal = MiCalculo(fecha, hora, divisa, capital_inicial, cantidad_aportacion, periodo_aportacion, cantidad_duracion, periodo_duracion, rentabilidad_anual, periodo_pago_intereses, capital_final, aportacion_total, intereses_totales, tasa_interes_total)
                            arraydir.add(misCal)
                        }
                        // Asignamos el array de resultados a un adaptador y lo cargamos
                        val adaptador = MiCalculoAdapter(arraydir)
                        grid.adapter = adaptador
                    }
                } catch (e: JSONException) { e.printStackTrace() }
            },
            Response.ErrorListener { println("//TRACEO ERROR CONSULTA --> " + it.message) })
        // Volley delivers both listeners on the main thread; if the shared queue is null, the
        // request is never sent and neither listener runs.
        request?.add(json)
    }

    // Buscamos un nuevo anuncio y lo cargamos
    fun cargarBanner() {
        var nuevoAnuncio = AdView(contextoMeTienes)

        Log.d(TAG, idAnuncio);

        // The ad unit id and size are both set before loadAd, and the view is already in the
        // container when loading starts.
        adview = nuevoAnuncio
        nuevoAnuncio.adUnitId = idAnuncio
        adContainerView.addView(nuevoAnuncio)
        val adSize = getAdaptiveAdSize()
        nuevoAnuncio.adSize = adSize

        // Añadimos un bundle con el extra de FACEBOOK para la mediación
        val fbbundle = FacebookExtras()
            .build()

        // The extras bundle is registered under the FacebookAdapter class, so that mediation
        // adapter receives it with this request.
        val adRequest = AdRequest.Builder()
            .addNetworkExtrasBundle(FacebookAdapter::class.java, fbbundle)
            .build()
        nuevoAnuncio.loadAd(adRequest)
    }

    // Calculo la anchura del banner a partir del contenedor, o de la pantalla si aún no tiene anchura
    private fun getAdaptiveAdSize(): AdSize {
        val display = this.adContainerView.rootView.display
        val outMetrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        display.getMetrics(outMetrics)
        val widthPixels = outMetrics.widthPixels.toFloat()
        val density = outMetrics.density
        val safeWidth = this.adContainerView.width
        // A width of 0 means the container has not been laid out yet, so the full display width is
        // used. For example, 1080 px at density 2.75 gives 392.7, truncated to 392 dp, and a 720
        // px container at density 2.0 gives 360 dp.
        val adWidthPixels = if (safeWidth == 0) {
            widthPixels
        } else {
            safeWidth.toFloat()
        }
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this.contextoMeTienes, adWidth)
    }
}
