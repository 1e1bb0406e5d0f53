/*
 * Declares an empty ViewModel for MonedasFragment, with no state or methods.
 */
package com.seltario.interescompuesto

import androidx.lifecycle.ViewModel

class MonedasViewModel : ViewModel()
