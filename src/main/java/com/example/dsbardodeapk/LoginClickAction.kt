/*
 * Click handler for the login button. It calls loginUsuario with the current username and password
 * and the captured connection settings. Its error and success callbacks share the same message,
 * colour and loading states.
 */
package com.example.dsbardodeapk

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavHostController

internal class LoginClickAction(
    private val ip: String,
    private val db: String,
    private val user: String,
    private val pass: String,
    private val instancia: String,
    private val navController: NavHostController,
    private val context: Context,
    private val loading: MutableState<Boolean>,
    private val licenciaVigente: MutableState<Boolean?>,
    private val mensaje: MutableState<String>,
    private val usuario: MutableState<String>,
    private val clave: MutableState<String>,
    private val mensajeColor: MutableState<Color>
) : () -> Unit {
  override fun invoke() {
    // Runs only when no login is in progress and the licence is known to be valid; a null
    // licenciaVigente counts as not valid.
    if (!loading.value && licenciaVigente.value == true) {
      // Setting loading first blocks repeated taps until one of the callbacks clears it.
      loading.value = true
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
          onError = LoginErrorAction(mensaje = mensaje, mensajeColor = mensajeColor, loading = loading),
          onSuccess = LoginSuccessAction(mensaje = mensaje, mensajeColor = mensajeColor, loading = loading)
      )
    }
  }
}
