/*
 * Screen for two destructive actions: erasing only this app's data or deleting the user's account.
 * Each button builds its own dialogo_aviso confirmation dialog, with title and body taken from
 * string resources. Cancel only dismisses the dialog, while Accept calls eliminarDatosApp or
 * eliminarCuentaUsuario, dismisses the dialog and starts Login as a fresh task. Opening the screen
 * records an access entry through historial.
 */
package com.seltario.interescompuesto

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class EliminarCuenta : Fragment() {

    companion object {
        fun newInstance() = EliminarCuenta()
    }

    private lateinit var viewModel: EliminarCuentaViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.eliminar_cuenta_fragment, container, false)
        // Runs on each view creation, so every visit is logged.
        historial("Acceso a Eliminar Cuenta", "Acceso a eliminar cuenta","0")

        //Botones para eliminar solo los datos de la app o la cuenta
        view.findViewById<Button>(R.id.btEliminarSoloApp).setOnClickListener {
            // A new dialog is built on each tap, so no state carries over between confirmations.
            val dialog = Dialog(view.context)
            dialog.setContentView(R.layout.dialogo_aviso)
            // Touches outside the dialog do not dismiss it, so the choice must come from one of
            // its buttons or from Back.
            dialog.setCanceledOnTouchOutside(false)
            // The window is stretched to full width and given a transparent background, so only
            // the layout's own drawing is seen.
            dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.window!!.attributes.windowAnimations = android.R.style.Animation_Dialog
            dialog.findViewById<TextView>(R.id.tituloAlerta).text =  getString(R.string.eliminar_datos_solo_app)
            // This warning has no subtitle, so that view is removed from the layout flow.
            dialog.findViewById<TextView>(R.id.subtituloAlerta).visibility =  View.GONE
            dialog.findViewById<TextView>(R.id.contenidoAlerta).text =  getString(R.string.aviso_eliminar_datos_app)
            dialog.findViewById<Button>(R.id.cancelButton).visibility =  View.VISIBLE

            dialog.findViewById<Button>(R.id.cancelButton).setOnClickListener {
                dialog.dismiss()
            }
            dialog.findViewById<Button>(R.id.acceptButton).setOnClickListener {
                // Data is removed before Login starts, so Login opens with this app's data already
                // gone, in place of every screen before it.
                eliminarDatosApp()
                dialog.dismiss()
                // CLEAR_TASK takes effect only together with NEW_TASK, which is why both flags are
                // set.
                startActivity(Intent(view.context, Login::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))

            }

            dialog.show()
        }

        // Same dialog setup as the button above, but with the account strings and
        // eliminarCuentaUsuario; a change to one dialog must be copied to the other.
        view.findViewById<Button>(R.id.btEliminarCuenta).setOnClickListener {
            val dialog = Dialog(view.context)
            dialog.setContentView(R.layout.dialogo_aviso)
            dialog.setCanceledOnTouchOutside(false)
            dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.window!!.attributes.windowAnimations = android.R.style.Animation_Dialog
            dialog.findViewById<TextView>(R.id.tituloAlerta).text =  getString(R.string.eliminar_cuenta)
            dialog.findViewById<TextView>(R.id.subtituloAlerta).visibility =  View.GONE
            dialog.findViewById<TextView>(R.id.contenidoAlerta).text =  getString(R.string.aviso_eliminar_cuenta_usuario)
            dialog.findViewById<Button>(R.id.cancelButton).visibility =  View.VISIBLE

            dialog.findViewById<Button>(R.id.cancelButton).setOnClickListener {
                dialog.dismiss()
            }
            dialog.findViewById<Button>(R.id.acceptButton).setOnClickListener {
                // The account is removed before Login starts, so Login opens after the deletion
                // has been requested, in place of every screen before it.
                eliminarCuentaUsuario()
                dialog.dismiss()
                startActivity(Intent(view.context, Login::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))

            }

            dialog.show()
        }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(this).get(EliminarCuentaViewModel::class.java)
    }

}
