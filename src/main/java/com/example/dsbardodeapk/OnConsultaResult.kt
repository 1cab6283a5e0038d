/*
 * Callback for a product lookup result that updates Compose state: it stores the product and
 * message, clears the entered code, then requests focus again.
 */
package com.example.dsbardodeapk

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

class OnConsultaResult(
    private val focusRequester: FocusRequester,
    private val productoState: MutableState<Producto?>,
    private val mensajeErrorState: MutableState<String?>,
    private val codigoState: MutableState<String?>
) : (Producto?, String?) -> Unit {
    override fun invoke(producto: Producto?, mensaje: String?) {
        // A null producto also replaces any earlier product held in state.
        productoState.value = producto
        // A null mensaje clears any earlier error held in state.
        mensajeErrorState.value = mensaje
        codigoState.value = ""
        focusRequester.requestFocus() // Restaurar foco
    }
}
