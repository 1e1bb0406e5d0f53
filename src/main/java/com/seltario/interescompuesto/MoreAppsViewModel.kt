/*
 * Declares an empty ViewModel for MoreAppsFragment, with no state or methods.
 */
package com.seltario.interescompuesto

import androidx.lifecycle.ViewModel

class MoreAppsViewModel : ViewModel()
