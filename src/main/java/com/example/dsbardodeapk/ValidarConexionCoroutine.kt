/*
 * Validates a connection from the current field values, holding loading true while validarConexion
 * runs. On a non-null result it opens the access dialog, and on null it shows a short toast.
 */
package com.example.dsbardodeapk

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class ValidarConexionCoroutine(
    private val context: Context,
    private val loading: MutableState<Boolean>,
    private val ip: MutableState<String>,
    private val instancia: MutableState<String>,
    private val db: MutableState<String>,
    private val user: MutableState<String>,
    private val pass: MutableState<String>,
    private val mostrarDialogAcceso: MutableState<Boolean>
) {
    suspend fun execute() {
        // Set before the suspend call so the button label switches to "Validando..." while it
        // runs.
        loading.value = true
        val idEmpresa = validarConexion(
            ip.value,
            instancia.value,
            db.value,
            user.value,
            pass.value
        )
        loading.value = false
        // Only a non-null idEmpresa counts as success, and the value itself is not kept.
        if (idEmpresa != null) {
            mostrarDialogAcceso.value = true
        } else {
            Toast.makeText(context, "No se pudo validar conexión", Toast.LENGTH_SHORT).show()
        }
    }
}
