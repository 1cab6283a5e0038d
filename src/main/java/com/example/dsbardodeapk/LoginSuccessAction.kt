/*
 * Success callback for login: shows a confirmation message in a fixed success colour and clears
 * loading, reopening the guard the login actions check.
 */
package com.example.dsbardodeapk

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

class LoginSuccessAction(
    private val mensaje: MutableState<String>,
    private val mensajeColor: MutableState<Color>,
    private val loading: MutableState<Boolean>
) : () -> Unit {
  override operator fun invoke() {
    mensaje.value = "✔ Inicio de sesión exitoso"
    mensajeColor.value = Color(0xFF388E3C)
    loading.value = false
  }
}
