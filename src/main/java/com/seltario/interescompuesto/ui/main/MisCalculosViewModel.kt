/*
 * Holds no state or logic; the fragment only obtains an instance of it.
 */
package com.seltario.interescompuesto.ui.main

import androidx.lifecycle.ViewModel

class MisCalculosViewModel : ViewModel() {

}
