/*
 * Success callback for the keyboard login path: shows the confirmation text in a fixed colour and
 * clears loading so later attempts are accepted.
 */
package com.example.dsbardodeapk

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal class MensajeSuccessAction(
    private val mensaje: MutableState<String>,
    private val mensajeColor: MutableState<Color>,
    private val loading: MutableState<Boolean>
) : () -> Unit {
  override fun invoke() {
    mensaje.value = "✔ Inicio de sesión exitoso"
    mensajeColor.value = Color(0xFF388E3C)
    loading.value = false
  }
}
