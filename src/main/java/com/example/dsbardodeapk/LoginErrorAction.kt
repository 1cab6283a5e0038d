/*
 * Error callback for login: shows the given message in red and clears loading so another attempt
 * is accepted.
 */
package com.example.dsbardodeapk

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

class LoginErrorAction(
    private val mensaje: MutableState<String>,
    private val mensajeColor: MutableState<Color>,
    private val loading: MutableState<Boolean>
) : (String) -> Unit {
  override operator fun invoke(msg: String) {
    mensaje.value = msg
    mensajeColor.value = Color.Red
    loading.value = false
  }
}
