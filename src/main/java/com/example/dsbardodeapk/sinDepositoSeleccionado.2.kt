package com.example.dsbardodeapk

/**
 * Always reports failure with a fixed message; never passes true.
 */
suspend fun sinDepositoSeleccionado(onComplete: (Boolean, String) -> Unit) {
    onComplete(
        false,
        "❌ Error: No se ha seleccionado un depósito"
    )
}
