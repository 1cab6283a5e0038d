/*
 * Callback object that copies each edited text into the shared usuario state.
 */
package com.example.dsbardodeapk

import androidx.compose.runtime.MutableState

class UsuarioChangeAction(private val usuario: MutableState<String>) : (String) -> Unit {
  override operator fun invoke(it: String) {
    usuario.value = it
  }
}
