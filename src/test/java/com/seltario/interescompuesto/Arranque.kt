/*
 * Runs a smoke test: it asks the package manager for the launcher intent, drives that activity
 * through its whole lifecycle, and prints the class name and the text of each visible, non-empty
 * TextView, walking the tree depth-first. Nothing is asserted, so only a failure to resolve or
 * start the activity fails it.
 */
package com.seltario.interescompuesto

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The start: Robolectric hosts the app, opens the manifest's launcher activity and prints its screen. */
@RunWith(RobolectricTestRunner::class)
class Arranque {
    @Test fun arrancar() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val clase = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(clase, intent).setup().get()
        println("== ${clase.simpleName}")
        mostrar(activity.window.decorView)
    }

    private fun mostrar(v: View) {
        // A hidden parent hides its whole subtree, so its children are not visited.
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotEmpty()) println("[${v.javaClass.simpleName}] ${v.text}")
        if (v is ViewGroup) for (i in 0 until v.childCount) mostrar(v.getChildAt(i))
    }
}
