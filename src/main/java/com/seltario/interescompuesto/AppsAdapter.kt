/*
 * Binds a list of Apps to RecyclerView rows inflated from elemento_dialogo_app. onCreateViewHolder
 * inflates a row and wraps it in a ViewHolder that looks up its child views once. onBindViewHolder
 * hands the item at each position to bind, which fills the texts, shows or hides the promotion
 * block and loads the icon with Glide. Tapping the icon calls historial and opens the app's
 * enlace.
 */
package com.seltario.interescompuesto

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

class AppsAdapter (private val apps: ArrayList<Apps>) : RecyclerView.Adapter<AppsAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
        // only so the row's layout params are resolved against it.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.elemento_dialogo_app, parent, false)
        return AppsAdapter.ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return apps.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(apps[position],position)
    }

    class ViewHolder(view: View): RecyclerView.ViewHolder(view) {

        private val tituloApp: TextView = view.findViewById<TextView>(R.id.txt_titulo_app)
        private val subtitulo: TextView = view.findViewById<TextView>(R.id.txt_subtitulo_app)
        private val layApp:LinearLayout = view.findViewById<LinearLayout>(R.id.lay_app)
        private val esferas:TextView = view.findViewById<TextView>(R.id.txt_app_esferas)
        private val promocion:TextView = view.findViewById<TextView>(R.id.txt_app_promocion)
        private val oferta:LinearLayout = view.findViewById<LinearLayout>(R.id.lay_oferta)
        private val fecha_validez:TextView = view.findViewById<TextView>(R.id.txt_fecha_oferta)
        private val imagen:ImageView = view.findViewById<ImageView>(R.id.img_portada)
        private val download:Button = view.findViewById<Button>(R.id.bt_app_ok)

        fun  bind(app: Apps, pos: Int){

            tituloApp.text=app.titulo
            subtitulo.text=app.subtitulo
            esferas.text=app.esferas
            promocion.text=app.promocion
            //Necesitamos coger parte de la fecha de validez y cortarla y ubicarla donde nos interesa
            var dia = app.validez.substring(6)
            var mes = app.validez.substring(4,6)
            var anyo = app.validez.substring(0,4)

            // Holders are reused for other rows, so visibility is set in both branches; otherwise
            // a row could keep the previous item's offer.
            if(promocion.text=="SI"){
                promocion.visibility= View.VISIBLE
                oferta.visibility=View.VISIBLE
                // A promoted item shows esferasPromocion in place of the regular esferas value set
                // above.
                esferas.text=app.esferasPromocion
                fecha_validez.text="  "+dia+"/"+mes+"/"+anyo
            }else{
                promocion.visibility= View.GONE
                oferta.visibility=View.GONE
            }

            Glide.with(itemView.context)
                .load(app.rutaIcono)
                .into(imagen)
            imagen.setOnClickListener { v ->
                historial("Descarga de App",app.titulo,"0")
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(app.enlace))
                v.context.startActivity(intent)

            }

        }
    }
}
