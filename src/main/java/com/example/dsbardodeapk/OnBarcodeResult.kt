package com.example.dsbardodeapk

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

class OnBarcodeResult(
    private val focusRequester: FocusRequester,
    private val productoState: MutableState<Producto?>,
    private val mensajeErrorState: MutableState<String?>,
    private val codigoState: MutableState<String?>
) : (Producto?, String?) -> Unit {
    /**
     * Runs on every result, so the entered code is cleared even when mensaje carries an error.
     */
    override fun invoke(producto: Producto?, mensaje: String?) {
        productoState.value = producto
        mensajeErrorState.value = mensaje
        codigoState.value = ""
        focusRequester.requestFocus() // Restaurar foco
    }
}
