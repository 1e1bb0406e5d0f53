/*
 * Hosts MoreAppsFragment in its container. The fragment is added only on first creation, because
 * after recreation the fragment manager restores it; commitNow attaches it before onCreate
 * returns.
 */
package com.seltario.interescompuesto

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class MoreApps : AppCompatActivity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.more_apps_fragment)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, MoreAppsFragment.newInstance())
                .commitNow()
        }
    }

}
