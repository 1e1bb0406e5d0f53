/*
 * Hosts MisCalculosFragment in the container of mis_calculos_activity, adding it only on a first
 * start.
 */
package com.seltario.interescompuesto

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.seltario.interescompuesto.ui.main.MisCalculosFragment

class MisCalculos : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.mis_calculos_activity)
        // On recreation the fragment manager restores the fragment itself, so replacing it again
        // would discard that restored instance; commitNow applies the transaction before onCreate
        // returns.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, MisCalculosFragment.newInstance())
                .commitNow()
        }
    }
}
