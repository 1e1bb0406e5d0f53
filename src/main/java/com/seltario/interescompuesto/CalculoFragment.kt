/*
 * Shows the calculo_fragment layout: onCreateView only inflates it, and onActivityCreated then
 * fetches a CalculoViewModel scoped to this fragment.
 */
package com.seltario.interescompuesto

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class CalculoFragment : Fragment() {

    companion object {
        fun newInstance() = CalculoFragment()
    }

    private lateinit var viewModel: CalculoViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.calculo_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // ViewModelProvider(this) hands back the same instance when the fragment is recreated
        // after a configuration change.
        viewModel = ViewModelProvider(this).get(CalculoViewModel::class.java)
    }

}
