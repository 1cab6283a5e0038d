/*
 * Stores the typed search text and opens the dropdown, and drops any earlier product choice and
 * error so that they don't outlive the new query.
 */
package com.example.dsbardodeapk

import androidx.compose.runtime.MutableState

private class SearchTextChangeCallback(
    private val filtroBusqueda: MutableState<String>,
    private val expanded: MutableState<Boolean>,
    private val productoSeleccionado: MutableState<ProductoCB?>,
    private val mensajeError: MutableState<String?>
) : (String) -> Unit {

    override operator fun invoke(nuevoTexto: String) {
        filtroBusqueda.value = nuevoTexto
        expanded.value = true
        productoSeleccionado.value = null
        mensajeError.value = null
    }
}
