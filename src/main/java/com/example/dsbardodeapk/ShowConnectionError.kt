/*
 * Reports a connection failure through the error callback, adding the exception's message after a
 * Spanish prefix.
 */
package com.example.dsbardodeapk

internal class ShowConnectionError(
    private val onError: (String) -> Unit,
    private val e: Exception
) {
    fun run() {
    // A null exception message appears as the text "null".
    onError("Error de conexión: ${e.message}")
    }
}
