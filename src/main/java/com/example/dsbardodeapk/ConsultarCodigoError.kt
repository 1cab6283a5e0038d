/*
 * Reports a failed code lookup as false with the exception's message.
 */
package com.example.dsbardodeapk

private fun consultarCodigoError(onResult: (Boolean, String?) -> Unit, e: Exception) {
    onResult(false, "Error: ${e.message}")
}
