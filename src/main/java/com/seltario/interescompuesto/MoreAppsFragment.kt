/*
 * Lists other apps fetched from a web service. Each time the view is built, it clears lstApps,
 * sends a GET request carrying idioma, keeps only entries whose activo is "SI", and shows them in
 * a one-column grid through AppsAdapter. The request is sent only when request is non-null. Volley
 * delivers the response to the listener on the main thread, so the grid stays without an adapter
 * until a valid response arrives, and it stays that way after an error.
 */
package com.seltario.interescompuesto

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList

class MoreAppsFragment : Fragment() {

    companion object {
        fun newInstance() = MoreAppsFragment()
    }

    private lateinit var contextoMeTienes: Context
    private lateinit var viewModel: MoreAppsViewModel

    /**
     * Assigned in onCreateView and given its adapter only from the response listener.
     */
    lateinit var grid: RecyclerView
    /**
     * The same list is handed to AppsAdapter. It is cleared each time the view is built, so a
     * recreated view does not show duplicate entries.
     */
    private val lstApps: ArrayList<Apps> = ArrayList()



    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.more_apps_fragment, container, false)
        contextoMeTienes = view.context
        historial("Acceso a otras Apps", nombreApp, "0")

        grid = view.findViewById(R.id.pager_app)
        // A span count of 1 lays the grid out as a single column.
        grid.layoutManager = GridLayoutManager(view.context, 1)
        lstApps.clear()
        var ruta = url + "wsConsultarApps.php?idioma=" + idioma
        // Only spaces are encoded; for example "a b" becomes "a%20b", and other characters pass
        // through unchanged.
        ruta = ruta.replace(" ", "%20")
        println("//TRACEO URL --> " + ruta)
        json = JsonObjectRequest(
            Request.Method.GET,
            ruta,
            null,
            { response ->
                val jsonArray = response.optJSONArray("apps") ?: JSONArray()
                try {
                    // On an empty array this throws JSONException, which the catch below handles,
                    // so no adapter is set.
                    jsonArray.getJSONObject(0)
                    println("//TRACEO REGISTROS APPS --> " + jsonArray.length())
                    if (jsonArray.length() > 0) {
                        for (i in 0 until jsonArray.length()) {
                            val jsonObject: JSONObject = jsonArray.getJSONObject(i)
                            // The match is exact and case-sensitive; any other value skips the
                            // entry.
                            if (jsonObject.getString("activo").equals("SI")) {
                                val titulo = jsonObject.getString("titulo")
                                val subtitulo = jsonObject.getString("subtitulo")
                                val icono =
                                    jsonObject.getString("rutaIcono") + jsonObject.getString("icono")
                                val color = jsonObject.getString("color")
                                val esferas = jsonObject.getString("esferas")
                                val promocion = jsonObject.getString("promocion")
                                val esferasPromocion = jsonObject.getString("esferasPromocion")
                                val validez = jsonObject.getString("validez")
                                val enlace = jsonObject.getString("enlace")
                                // Each getString throws if its key is missing. That ends the whole
                                // loop in the catch, so earlier entries stay in lstApps but no
                                // adapter is set.
                                val idApp = jsonObject.getString("idApp")

                                lstApps.add(
                                    Apps(
                                        titulo,
                                        subtitulo,
                                        icono,
                                        color,
                                        esferas,
                                        promocion,
                                        esferasPromocion,
                                        validez,
                                        enlace,
                                        idApp
                                    )
                                )
                            }
                        }
                        println("//TRACEO NUMERO DE APPS--> " + lstApps.size)
                        // The adapter is set only after every entry has parsed.
                        grid.adapter = AppsAdapter(lstApps)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            },
            { error -> println("//TRACEO ERROR CONSULTA --> " + error.message) }
        )

        // When request is null, the built request is never sent and the grid stays empty.
        if (request != null) {
            request!!.add(json)
        }


        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to this fragment, so the same instance is returned across configuration changes.
        viewModel = ViewModelProvider(this).get(MoreAppsViewModel::class.java)
    }

}
