/*
 * Reports a failed code assignment as false plus the exception's message.
 */
package com.example.dsbardodeapk

private fun asignarCodigoError(onResult: (Boolean, String?) -> Unit, e: Exception) {
    onResult(false, "Error al asignar código: ${e.message}")
}
