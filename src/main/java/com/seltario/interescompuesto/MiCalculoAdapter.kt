/*
 * Displays a list of MiCalculo records in a RecyclerView, one card per record, with amounts
 * formatted in each record's currency and rates shown as percentages. The adapter only creates
 * holders from item_calculo and hands each record to ViewHolder.bind, which fills the value
 * fields, rebuilds a plain-text summary for sharing and wires the two action views. Sharing sends
 * that summary through a system chooser. Deleting asks for confirmation in a dialog, then issues a
 * GET to wsEliminarCalculo.php with id_user, fecha and hora, removes the record from arraydir and
 * refreshes grid's adapter without waiting for the server's answer.
 */
package com.seltario.interescompuesto

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest

import java.text.NumberFormat
import java.util.Currency

//CLASE PARA PODER MOSTRAR LA LISTA DE CÁLCULOS DE CADA USUARIO
//A TRAVÉS DEL RECYCLERVIEW
class MiCalculoAdapter(private val miCalculo : ArrayList<MiCalculo>) :
    RecyclerView.Adapter<MiCalculoAdapter.ViewHolder>() {

    /**
     * Inflating with attachToRoot false lets the RecyclerView attach the card itself; the parent
     * is passed only so the layout params of item_calculo are resolved against it.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
           /* Crea la vista del adaptador a partir de item_calculo.xml */
                val vistaItem = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_calculo, parent, false)

           /* se llama al constructor de la clase ViewHolder()
            * Dicha clase extendida de RecyclerView.ViewHolder
            * nos servira para poder mostrar toda la lista de calculos
            **/
            return ViewHolder(vistaItem)
    }

    override fun getItemCount(): Int {
            /* Nos devuelve el tamaño de la lista con los calculos*/
                return miCalculo.size
    }

    /**
     * Holders are reused, so bind must reset every text and listener it sets; position comes from
     * the RecyclerView and indexes the list given to the constructor.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            /* Asocia cada elemento de la lista con el holder,
             * que será cada elemento del RecyclerView con una vista
             **/
                holder.bind(miCalculo[position], position)
    }

    /**
     * Every TextView is looked up once per holder, at construction, so rebinding a recycled card
     * needs no further findViewById calls.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        //CARGAMOS TODOS LOS TEXTVIEW DEL LAYOUT
        private val titulo: TextView                   = view.findViewById<TextView>(R.id.txt_titulo)
        private val capital_inicial: TextView          = view.findViewById<TextView>(R.id.resultadoCapitalInicial)
        private val cantidad_aportacion: TextView      = view.findViewById<TextView>(R.id.resultadoAportacion)
        private val cantidad_duracion: TextView        = view.findViewById<TextView>(R.id.resultadoDuracion)
        private val rentabilidad_anual: TextView       = view.findViewById<TextView>(R.id.resultadoRentabilidad)
        private val capital_final: TextView            = view.findViewById<TextView>(R.id.resultadoCapitalFinal)
        private val aportacion_total: TextView         = view.findViewById<TextView>(R.id.resultadoDepositosTotales)
        private val intereses_totales: TextView        = view.findViewById<TextView>(R.id.resultadoInteresTotal)
        private val tasa_interes_total: TextView       = view.findViewById<TextView>(R.id.resultadoPorcentajeInteres)
        /**
         * The tit_ views are the captions from the layout; their current text is read as the label
         * of each line in the share message.
         */
        private val tit_capital_inicial: TextView      = view.findViewById<TextView>(R.id.capital_inicial)
        private val tit_cantidad_aportacion: TextView  = view.findViewById<TextView>(R.id.aportacion)
        private val tit_cantidad_duracion: TextView    = view.findViewById<TextView>(R.id.duracion)
        private val tit_rentabilidad_anual: TextView   = view.findViewById<TextView>(R.id.rentabilidad)
        private val tit_capital_final: TextView        = view.findViewById<TextView>(R.id.capital_final)
        private val tit_aportacion_total: TextView     = view.findViewById<TextView>(R.id.aportaciones_total)
        private val tit_intereses_totales: TextView    = view.findViewById<TextView>(R.id.interes_total)
        private val tit_tasa_interes_total: TextView   = view.findViewById<TextView>(R.id.tasa_interes_total)
        /**
         * compartir and eliminar are typed as TextView, so bt_compartir and bt_eliminar must be a
         * TextView or a subclass such as Button, or the lookup cast fails.
         */
        private val compartir: TextView                = view.findViewById(R.id.bt_compartir)
        private val eliminar: TextView                 = view.findViewById(R.id.bt_eliminar)

        /**
         * Holds the summary of the record last bound to this holder; the share listener reads it
         * at click time, and bind rebuilds it from empty on every call so a recycled holder never
         * carries text from an earlier record.
         */
        var shareMessage : String=""


        fun bind(miCalculo: MiCalculo, pos:Int) {

            //CONFIGURAMOS EL FORMATO DEL NUMERO BASANDONOS EN LA DIVISA SELECCIONADA
            val formatoNumero : NumberFormat = NumberFormat.getCurrencyInstance()
            // Currency.getInstance expects an ISO 4217 code and throws IllegalArgumentException
            // for anything else; the locale stays the device default, so with divisa EUR on an
            // English US device 1234.5 becomes €1,234.50.
            formatoNumero.setCurrency(Currency.getInstance(miCalculo.divisa))

            // Percent format multiplies by 100 and by default shows no decimals, so a
            // rentabilidad_anual of 0.05 prints as 5%.
            val formatoNumeroPct : NumberFormat = NumberFormat.getPercentInstance()

            //MENSAJE PARA EL COMPARTIR DATOS
            shareMessage = ""
            // Each block appends a "label => value" line followed by a blank line, in the same
            // order as the fields on the card; the contribution line also appends its period, and
            // the duration line shows its number and unit unformatted.
            shareMessage = "$shareMessage${tit_capital_inicial.text} => " +
                    "${formatoNumero.format(miCalculo.capital_inicial.toDouble())}\n\n"
            shareMessage = "$shareMessage${tit_cantidad_aportacion.text} => " +
                    "${formatoNumero.format(miCalculo.cantidad_aportacion.toDouble())} ${miCalculo.periodo_aportacion}\n\n"
            shareMessage = "$shareMessage${tit_cantidad_duracion.text} => " +
                    "${miCalculo.cantidad_duracion} ${miCalculo.periodo_duracion}\n\n"
            shareMessage = "$shareMessage${tit_rentabilidad_anual.text} => " +
                    "${formatoNumeroPct.format(miCalculo.rentabilidad_anual.toDouble())}\n\n"
            shareMessage = "$shareMessage${tit_capital_final.text} => " +
                    "${formatoNumero.format(miCalculo.capital_final.toDouble())}\n\n"
            shareMessage = "$shareMessage${tit_aportacion_total.text} => " +
                    "${formatoNumero.format(miCalculo.aportacion_total.toDouble())}\n\n"
            shareMessage = "$shareMessage${tit_intereses_totales.text} => " +
                    "${formatoNumero.format(miCalculo.intereses_totales.toDouble())}\n\n"
            shareMessage = "$shareMessage${tit_tasa_interes_total.text} => " +
                    "${formatoNumeroPct.format(miCalculo.tasa_interes_total.toDouble())}\n\n"


            //CARGAMOS LOS RESULTADOS EN EL LAYOUT
            titulo.text                 = "${miCalculo.fecha} - ${miCalculo.hora}"
            capital_inicial.text        = formatoNumero.format(miCalculo.capital_inicial.toDouble())
            cantidad_aportacion.text    = "${formatoNumero.format(miCalculo.cantidad_aportacion.toDouble())} ${miCalculo.periodo_aportacion}"
            // Duration is shown as stored, followed by its period text, with no currency or number
            // formatting.
            cantidad_duracion.text      = "${miCalculo.cantidad_duracion} ${miCalculo.periodo_duracion}"
            rentabilidad_anual.text     = formatoNumeroPct.format(miCalculo.rentabilidad_anual.toDouble())
            capital_final.text          = formatoNumero.format(miCalculo.capital_final.toDouble())
            aportacion_total.text       = formatoNumero.format(miCalculo.aportacion_total.toDouble())
            intereses_totales.text      = formatoNumero.format(miCalculo.intereses_totales.toDouble())
            tasa_interes_total.text     = formatoNumeroPct.format(miCalculo.tasa_interes_total.toDouble())

            // Setting the listener on every bind replaces the one left by the holder's previous
            // record.
            compartir.setOnClickListener { view ->

                val i = Intent()
                i.action = Intent.ACTION_SEND
                i.putExtra(Intent.EXTRA_TEXT,shareMessage)
                i.type = "text/plain"
                // createChooser shows the app picker each time instead of a remembered default;
                // the activity is started from the clicked view's context.
                view.context.startActivity(Intent.createChooser(i,"Share To:"))
            }

            eliminar.setOnClickListener { view ->
                val dialog= Dialog(view.context)
                dialog.setContentView(R.layout.dialogo_aviso)
                // Touches outside do not close it, so only the buttons or the back key dismiss it.
                dialog.setCanceledOnTouchOutside (false)
                dialog.window!!.setLayout (WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT)
                // A transparent window background lets the layout's own background define the
                // visible shape.
                dialog.window!!.setBackgroundDrawable (ColorDrawable(Color.TRANSPARENT))
                dialog.window!!.attributes.windowAnimations=android.R.style.Animation_Dialog

                val tituloAlerta=dialog.findViewById<TextView>(R.id.tituloAlerta)
                tituloAlerta.setText(view.context.getString(R.string.eliminar))

                val subtituloAlerta=dialog.findViewById<TextView>(R.id.subtituloAlerta)
                // The subtitle line is not used for this prompt; GONE also removes the space it
                // would take.
                subtituloAlerta.visibility=View.GONE

                val contenidoAlerta=dialog.findViewById<TextView>(R.id.contenidoAlerta)
                contenidoAlerta.setText(view.context.getString(R.string.eliminar_calculo))

                val acceptButton=dialog.findViewById<Button>(R.id.acceptButton)
                acceptButton.setOnClickListener {
                    // The request URL is built from id_user and the record's fecha and hora; only
                    // spaces are replaced with %20, and every other character is sent as it is.
                    val ws_eliminar_calculo= (url+"wsEliminarCalculo.php?idUser="+
                            id_user+"&fecha="+miCalculo.fecha+"&hora="+miCalculo.hora).replace(" ", "%20")

                    println("//TRACEO eliminar calculo URL --> $ws_eliminar_calculo")
                    // Request a JSON response from the provided URL.
                    json = JsonObjectRequest(
                        Request.Method.GET, ws_eliminar_calculo,null,
                        { response ->
                        },
                        {
                            // The success callback ignores the response and errors are only
                            // printed, so the card is removed below whatever the server answers.
                            println("//TRACEO ERROR eliminar calculo --> ${it.message}")
                        })
                    // Add the request to the RequestQueue.
                    request?.add(json!!)

                    //MODIFICAMOS LA LISTA DE GRIDVIEW Y REFRESCAMOS LA INTERFAZ
                    arraydir.remove(miCalculo)
                    // The record leaves arraydir and grid's adapter is notified right after the
                    // request is queued, without waiting for it; if request is null nothing is
                    // sent, but the local removal still happens.
                    grid.adapter!!.notifyDataSetChanged()
                    dialog.cancel()
                }

                val cancelButton=dialog.findViewById<Button>(R.id.cancelButton)
                // The cancel button is set VISIBLE explicitly so this prompt always offers a way
                // out besides accepting.
                cancelButton.setVisibility(View.VISIBLE)
                cancelButton.setOnClickListener{
                    dialog.cancel()
                }
                dialog.show()
            }
        }
    }
}
