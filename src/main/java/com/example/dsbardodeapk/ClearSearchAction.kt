/*
 * Clears the product search text and its results, closes the dropdown, and gives focus back to the
 * search field.
 */
package com.example.dsbardodeapk

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal class ClearSearchAction(
    private val focusRequesterBusqueda: FocusRequester,
    private val filtroBusqueda: MutableState<String>,
    private val productosDisponibles: MutableState<List<ProductoCB>>,
    private val expanded: MutableState<Boolean>
) : () -> Unit {

    override operator fun invoke() {
        filtroBusqueda.value = ""
        productosDisponibles.value = emptyList()
        // It closes here even though focus returns, and typing through SearchTextChangeCallback
        // opens it again.
        expanded.value = false
        focusRequesterBusqueda.requestFocus()
    }
}
