/*
 * Applies the result of a product lookup, either showing the error with an empty list or filling
 * and opening the dropdown.
 */
package com.example.dsbardodeapk

import androidx.compose.runtime.MutableState

private class CodigoBarraSearchCallback(
    private val isSearching: MutableState<Boolean>,
    private val mensajeError: MutableState<String?>,
    private val productosDisponibles: MutableState<List<ProductoCB>>,
    private val expanded: MutableState<Boolean>
) : (List<ProductoCB>, String?) -> Unit {

    override operator fun invoke(productos: List<ProductoCB>, error: String?) {
        // Cleared first, so the spinner in SearchRowContent stops on errors too.
        isSearching.value = false
        if (error != null) {
            mensajeError.value = error
            productosDisponibles.value = emptyList()
        } else {
            productosDisponibles.value = productos
            expanded.value = true
        }
    }
}
