/*
 * Forwards the processing success flag and message to onComplete unchanged.
 */
package com.example.dsbardodeapk

suspend fun resultadoProcesamiento(onComplete: (Boolean, String) -> Unit, success: Boolean, message: String) {
    onComplete(
        success,
        message
    )
}
