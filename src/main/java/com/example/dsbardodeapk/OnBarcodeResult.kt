package com.example.dsbardodeapk

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

class OnBarcodeResult(
    private val focusRequester: FocusRequester,
    private val productoState: MutableState<Producto?>,
    private val mensajeErrorState: MutableState<String?>,
    private val codigoState: MutableState<String?>
) : Function2<Producto?, String?, Unit> {
    /**
     * Runs on every result, so the entered code is cleared even when p2 carries an error.
     */
    override fun invoke(p1: Producto?, p2: String?) {
        productoState.value = p1
        mensajeErrorState.value = p2
        codigoState.value = ""
        focusRequester.requestFocus() // Restaurar foco
    }
}
