/*
 * Screen where the user can spend 20000 points from the shared puntosActuales balance to call
 * quitarPublicidad. Building the view logs an access entry through historial and wires the button
 * to a confirmation dialog built from the dialogo_aviso layout. Pressing accept checks the
 * balance, then deducts the cost, adds it to puntosGastados, calls quitarPublicidad and logs the
 * purchase. If the balance is too low, an error notice is shown instead.
 */
package com.seltario.interescompuesto

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class QuitarPublicidadFragment : Fragment() {

    companion object {
        fun newInstance() = QuitarPublicidadFragment()
    }

    /**
     * Set in onCreateView from the inflated view and used by the click handlers; reading it before
     * onCreateView throws UninitializedPropertyAccessException.
     */
    lateinit var contextoMeTienes : Context

    private lateinit var viewModel: QuitarPublicidadViewModel


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.quitar_publicidad_fragment, container, false)
        contextoMeTienes=view.context
        // Logged each time the view is created, so coming back to this screen logs another access.
        historial("Acceso a Quitar Publicidad", nombreApp, "0")

        view.findViewById<Button>(R.id.botonQuitarPublicidad).setOnClickListener {
            historial("Pulsado Quitar Publicidad con Monedas", nombreApp, "0")

            val dialog = Dialog(contextoMeTienes)
            dialog.setContentView(R.layout.dialogo_aviso)
            // Tapping outside does not close the dialog; it closes only through its buttons or
            // back.
            dialog.setCanceledOnTouchOutside(false)
            dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            // Full-width window with a transparent background so only the layout's own drawing
            // shows.
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.window!!.attributes.windowAnimations = android.R.style.Animation_Dialog

            dialog.findViewById<TextView>(R.id.tituloAlerta).text=getString(R.string.quitar_publi)
            dialog.findViewById<TextView>(R.id.subtituloAlerta).visibility=View.GONE
            dialog.findViewById<TextView>(R.id.contenidoAlerta).text=getString(R.string.confirmacion_canjear)
            dialog.findViewById<Button>(R.id.acceptButton).setOnClickListener {
                // With 25000 points the balance becomes 5000 and puntosGastados grows by 20000;
                // exactly 20000 is allowed and leaves 0. With 19999 nothing changes, the error is
                // shown and the dialog stays open.
                if (puntosActuales >= 20000) {
                    puntosActuales -= 20000
                    puntosGastados+=20000
                    contextoMeTienes.quitarPublicidad()
                    historial("Quitar Publicidad Monedas Canjeadas","COMPRA","20000")
                    dialog.cancel()
                } else {
                    mostrarAviso(contextoMeTienes,getString(R.string.error),"",getString(R.string.no_hay_esferas))
                }
            }
            dialog.findViewById<Button>(R.id.cancelButton).visibility=View.VISIBLE
            dialog.findViewById<Button>(R.id.cancelButton).setOnClickListener {
                dialog.cancel()
            }
            dialog.show()
        }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to this fragment, so the same instance is returned while the fragment lives.
        viewModel = ViewModelProvider(this).get(QuitarPublicidadViewModel::class.java)
    }

}
