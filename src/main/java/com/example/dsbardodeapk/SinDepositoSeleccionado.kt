/*
 * Reports that no deposit is selected as a failure with a fixed message.
 */
package com.example.dsbardodeapk

private class SinDepositoSeleccionado(private val onComplete: (Boolean, String) -> Unit): () -> Unit {

    override fun invoke() {
        onComplete(false, "❌ Error: No se ha seleccionado un depósito")
    }
}

/**
 * Calls onComplete directly with the same failure and message, without suspending.
 */
suspend fun sinDepositoSeleccionado(onComplete: (Boolean, String) -> Unit) {
    onComplete(
        false,
        "❌ Error: No se ha seleccionado un depósito"
    )
}
