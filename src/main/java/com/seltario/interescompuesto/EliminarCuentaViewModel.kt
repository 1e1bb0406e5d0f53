/*
 * Holds no state; EliminarCuenta only obtains it per fragment.
 */
package com.seltario.interescompuesto

import androidx.lifecycle.ViewModel

class EliminarCuentaViewModel : ViewModel() {
}
