/*
 * Shows a fragment with two buttons, each of which records an event through historial with
 * nombreApp and then opens a store page in an external viewer via ACTION_VIEW. onCreateView
 * inflates monedas_fragment, obtains the view model, keeps the view's context and wires both
 * listeners; newInstance is the plain factory.
 */
package com.seltario.interescompuesto

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class Monedas : Fragment() {

    private lateinit var contextoMeTienes: Context

    private lateinit var viewModel: MonedasViewModel

    companion object {
        fun newInstance() = Monedas()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // ViewModelProvider(this) scopes MonedasViewModel to this fragment, so the same instance
        // is returned across configuration changes.
        viewModel = ViewModelProvider(this).get(MonedasViewModel::class.java)
        var view = inflater.inflate(R.layout.monedas_fragment, container, false)
        // contextoMeTienes is lateinit and set only here, so reading it before onCreateView has
        // run throws.
        contextoMeTienes = view.context

        val btnJviciana: Button = view.findViewById(R.id.botonJviciana)
        btnJviciana.setOnClickListener {
            //Guardamos el evento en el historial
            historial("Descarga de App", nombreApp, "0")
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=0000000000000000000&hl=es&gl=US"))
            // The event is recorded before leaving the app; startActivity throws
            // ActivityNotFoundException if no installed app can handle the link.
            startActivity(browserIntent)
        }

        val btnGuessIt: Button = view.findViewById(R.id.botonGuessit)
        // Same flow as the first button, with its own event label and target page.
        btnGuessIt.setOnClickListener {
            //Guardamos el evento en el historial
            historial("Pulsado Boton Guess It", nombreApp, "0")
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.guessit&hl=es&gl=US"))
            startActivity(browserIntent)
        }

        return view
    }
}
