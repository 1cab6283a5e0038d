/*
 * Keyboard-action counterpart of the login button. On the IME action it calls loginUsuario with
 * the typed credentials and captured connection settings. It passes MensajeErrorAction and
 * MensajeSuccessAction, which set the message, colour and loading states just as the click path
 * does.
 */
package com.example.dsbardodeapk

import android.content.Context
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavHostController

internal class LoginKeyboardAction(
    private val ip: String,
    private val db: String,
    private val user: String,
    private val pass: String,
    private val instancia: String,
    private val navController: NavHostController,
    private val context: Context,
    private val loading: MutableState<Boolean>,
    private val licenciaVigente: MutableState<Boolean?>,
    private val usuario: MutableState<String>,
    private val clave: MutableState<String>,
    private val mensaje: MutableState<String>,
    private val mensajeColor: MutableState<Color>
) : (KeyboardActionScope) -> Unit {
  override fun invoke(scope: KeyboardActionScope) {
    // If a login is already running, or the licence is false or null rather than true, the key
    // press does nothing.
    if (!loading.value && licenciaVigente.value == true) {
      loading.value = true
      // Clears any earlier message before the new attempt.
      mensaje.value = ""
      loginUsuario(
          usuario = usuario.value,
          clave = clave.value,
          ip = ip,
          db = db,
          user = user,
          pass = pass,
          instancia = instancia,
          navController = navController,
          context = context,
          onError = MensajeErrorAction(mensaje = mensaje, mensajeColor = mensajeColor, loading = loading),
          onSuccess = MensajeSuccessAction(mensaje = mensaje, mensajeColor = mensajeColor, loading = loading)
      )
    }
  }
}
