/*
 * Empty ViewModel with no state or methods, fetched by QuitarPublicidadFragment.
 */
package com.seltario.interescompuesto

import androidx.lifecycle.ViewModel

class QuitarPublicidadViewModel : ViewModel()
