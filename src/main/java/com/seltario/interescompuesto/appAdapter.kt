/*
 * Binds each row of an app-list dialog from one string whose fields are separated by "#",
 * inflating R.layout.elemento_dialogo_app only when no recycled view is passed in. getView splits
 * the string, picks a cover drawable by the code in field 9, and fills the title, subtitle,
 * background colour and esferas text. It then either shows the promotion block with its formatted
 * date or hides it. The row button stores the URL from field 8 in the shared urlApp, calls
 * historial and opens the Cookies activity. Every string in items needs at least ten fields, or
 * the indexing throws.
 */
package com.seltario.interescompuesto

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources

import com.android.volley.RequestQueue

class appAdapter (protected var activity: Activity,protected var items: ArrayList<String>) : BaseAdapter(){

    private var mContext: Context? = null
    var context: Context? = null

    // Cola de peticiones compartida
    companion object { var request: RequestQueue? = null }

    override fun getCount(): Int { return items.size }
    override fun getItem(position: Int): Any { return items[position] }
    override fun getItemId(position: Int): Long {return 0}

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        var convertView = convertView
        // A null convertView means there is no row to recycle, so a new one is inflated; otherwise
        // an earlier row is reused, and every view below must be reset for the new item.
        if (convertView == null) {
            val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertView = inflater.inflate(R.layout.elemento_dialogo_app, null)
        }

        // asignarmos valores al elemento
        val dato = items[position]
        val elemento = dato.split("#").toTypedArray()
        val imgPortada = convertView!!.findViewById<ImageView>(R.id.img_portada)

        val img = elemento[2]
        println("//TRACEO CARGAR IMAGEN --> " + img)
        // Codes not listed clear the image, so a recycled view drops its previous cover.
        when (elemento[9]) {
            "AP00000001" -> imgPortada.setImageDrawable(          AppCompatResources.getDrawable(activity.applicationContext, R.mipmap.canta_bingo))
            "AP00000002" -> imgPortada.setImageDrawable(          AppCompatResources.getDrawable(activity.applicationContext, R.mipmap.donde_esta_mi_coche))
            "AP00000003" -> imgPortada.setImageDrawable(          AppCompatResources.getDrawable(activity.applicationContext, R.mipmap.linterna_retro))
            "AP00000004" -> imgPortada.setImageDrawable(          AppCompatResources.getDrawable(activity.applicationContext, R.mipmap.best_custom_button))
            "AP00000005" -> imgPortada.setImageDrawable(          AppCompatResources.getDrawable(activity.applicationContext, R.mipmap.guess_it))
            "AP00000006" -> imgPortada.setImageDrawable(          AppCompatResources.getDrawable(activity.applicationContext, R.mipmap.memory_notes))
            "AP00000007" -> imgPortada.setImageDrawable(          AppCompatResources.getDrawable(activity.applicationContext, R.mipmap.hipoteca_y_prestamos))
            "AP00000008" -> imgPortada.setImageDrawable(          AppCompatResources.getDrawable(activity.applicationContext, R.mipmap.skull_game))
            else -> imgPortada.setImageDrawable(null)
        }

        val textTitle = convertView.findViewById<TextView>(R.id.txt_titulo_app)
        textTitle!!.text = elemento[0]
        val textSubtitle = convertView.findViewById<TextView>(R.id.txt_subtitulo_app)
        textSubtitle!!.text = elemento[1]
        val layApp = convertView.findViewById<LinearLayout>(R.id.lay_app)
        // Field 3 gets a "#" prefix, so "FF8800" becomes "#FF8800"; Color.parseColor throws
        // IllegalArgumentException for text that is not a valid colour.
        layApp!!.setBackgroundColor(Color.parseColor("#" + elemento[3]))
        val txtEsferas = convertView.findViewById<TextView>(R.id.txt_app_esferas)
        txtEsferas!!.text = elemento[4]
        val txtPromocion = convertView.findViewById<TextView>(R.id.txt_app_promocion)
        val layOferta = convertView.findViewById<LinearLayout>(R.id.lay_oferta)
        val txtFechaOferta = convertView.findViewById<TextView>(R.id.txt_fecha_oferta)
        // Field 7 is cut by position: characters 0–3 give the year, 4–5 the month and 6 onward the
        // day, so it needs at least six characters or substring throws.
        val dia_oferta = elemento[7].substring(6)
        val mes_oferta = elemento[7].substring(4,6)
        val anio_oferta = elemento[7].substring(0,4)

        // Both branches set the visibility of the promotion views, so a recycled row never keeps
        // the previous item's state; with a promotion, field 6 replaces the esferas text taken
        // from field 4.
        if (elemento[5] == "SI") {
            // Si hay promoción mostramos label y nave info promo
            txtPromocion!!.visibility = View.VISIBLE
            layOferta!!.visibility = View.VISIBLE
            txtEsferas.text = elemento[6]
            // With idioma "es" the date reads day/month/year; any other value gives
            // month/day/year, each with two leading spaces.
            if (idioma == "es") { txtFechaOferta!!.text = "  " + dia_oferta + "/" + mes_oferta + "/" + anio_oferta }
            else {  txtFechaOferta!!.text = "  " + mes_oferta + "/" + dia_oferta + "/" + anio_oferta }
        } else {
            // Si no hay promoción ocultamos label y nave info promo
            txtPromocion!!.visibility = View.GONE
            layOferta!!.visibility = View.GONE
        }

        // Definimos la acción del boton del dialogo: registrar la descarga y abrir la url de la app
        val btnOK = convertView.findViewById<View>(R.id.bt_app_ok)
        // The listener is replaced on every bind and captures this row's elemento, so a recycled
        // button acts on its current item; the shared titulo and urlApp are written before the
        // activity starts.
        btnOK.setOnClickListener {

            titulo = "app"
            urlApp = elemento[8]
            historial("Descarga de App", elemento[1], "0")

            val intent = Intent(activity.applicationContext, Cookies::class.java)
            activity.startActivity(intent)
        }

        return convertView
    }

}
