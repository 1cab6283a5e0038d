/*
 * Forwards the stored success flag and message to onComplete unchanged.
 */
package com.example.dsbardodeapk

private class ResultadoInventario(private val onComplete: (Boolean, String) -> Unit, private val success: Boolean, private val message: String): () -> Unit {

    override fun invoke() {
        onComplete(success, message)
    }
}
