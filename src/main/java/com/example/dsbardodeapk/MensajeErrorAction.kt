/*
 * Error callback for the keyboard login path: shows the message in red and clears loading so a
 * retry is accepted.
 */
package com.example.dsbardodeapk

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal class MensajeErrorAction(
    private val mensaje: MutableState<String>,
    private val mensajeColor: MutableState<Color>,
    private val loading: MutableState<Boolean>
) : (String) -> Unit {
  override fun invoke(msg: String) {
    mensaje.value = msg
    mensajeColor.value = Color.Red
    loading.value = false
  }
}
