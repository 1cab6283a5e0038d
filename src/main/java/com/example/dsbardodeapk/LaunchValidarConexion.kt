/*
 * Wraps connection validation as a no-argument callback that starts a coroutine in the given scope
 * and returns at once, without waiting for the result. Each call builds a new
 * ValidarConexionCoroutine from the same shared states. That coroutine reads ip, instancia, db,
 * user and pass when it runs, and it updates loading and mostrarDialogAcceso.
 */
package com.example.dsbardodeapk

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LaunchValidarConexion(
    private val scope: CoroutineScope,
    private val context: Context,
    private val loading: MutableState<Boolean>,
    private val ip: MutableState<String>,
    private val instancia: MutableState<String>,
    private val db: MutableState<String>,
    private val user: MutableState<String>,
    private val pass: MutableState<String>,
    private val mostrarDialogAcceso: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        launchValidation()
    }

    private fun launchValidation() {
        // Repeated calls start separate coroutines, and nothing here stops a second validation
        // while one is still running.
        scope.launch {
            ValidarConexionCoroutine(
                context,
                loading,
                ip,
                instancia,
                db,
                user,
                pass,
                mostrarDialogAcceso
            ).execute()
        }
    }
}
