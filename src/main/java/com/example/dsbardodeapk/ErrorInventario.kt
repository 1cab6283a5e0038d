/*
 * Reports an inventory failure through onComplete(false, …), using fixed fallback text when the
 * exception message is null.
 */
package com.example.dsbardodeapk

private class ErrorInventario(private val onComplete: (Boolean, String) -> Unit, private val e: Exception): () -> Unit {

    override fun invoke() {
        onComplete(false, "❌ Error: ${e.message ?: "Error desconocido al procesar el inventario"}")
    }
}
