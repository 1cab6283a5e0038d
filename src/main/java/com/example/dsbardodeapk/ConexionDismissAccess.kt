/*
 * Click handler that closes the access dialog by clearing its shared visibility flag.
 */
package com.example.dsbardodeapk

import androidx.compose.runtime.MutableState

class ConexionDismissAccess(
    private val mostrarDialogAcceso: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        mostrarDialogAcceso.value = false
    }
}
