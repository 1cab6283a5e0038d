/*
 * Callback object that copies each edited text into the shared clave state.
 */
package com.example.dsbardodeapk

import androidx.compose.runtime.MutableState

class ClaveChangeAction(private val clave: MutableState<String>) : (String) -> Unit {
  override operator fun invoke(it: String) {
    clave.value = it
  }
}
