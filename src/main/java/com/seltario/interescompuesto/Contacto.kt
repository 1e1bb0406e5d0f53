/*
 * Contact screen: inflating contacto_fragment records an access entry through historial. Its
 * button records a second entry, then opens an external web page with an ACTION_VIEW intent. A
 * ContactoViewModel is fetched once the activity exists.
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

class Contacto : Fragment() {

    companion object {
        fun newInstance() = Contacto()

    }

    private lateinit var viewModel: ContactoViewModel
    private lateinit var contextoMeTienes: Context

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.contacto_fragment, container, false)
        contextoMeTienes = view.context
        // Runs on every view creation, so each return to this screen logs another access entry.
        historial("Acceso a Contacto", nombreApp,"0")
        view.findViewById<Button>(R.id.botonContacto).setOnClickListener {view->
            historial("Pulsado Contacto", nombreApp,"0")
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://contacto.example"))
            view.context.startActivity(intent)
        }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(this).get(ContactoViewModel::class.java)
    }

}
