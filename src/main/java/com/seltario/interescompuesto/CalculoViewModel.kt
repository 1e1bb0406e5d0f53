/*
 * Exposes a read-only text LiveData backed by a private MutableLiveData preset to a fixed message.
 */
package com.seltario.interescompuesto

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class CalculoViewModel : ViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "This is Calculo Fragment"
    }
    val text: LiveData<String> = _text
}
