package com.example.dsbardodeapk

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester

private class BarcodeRetrySubmitCallback(
    private val focusManager: FocusManager,
    private val focusRequesterBusqueda: FocusRequester,
    private val mensajeError: MutableState<String?>,
    private val codigo: MutableState<String>,
    private val expanded: MutableState<Boolean>,
    private val filtroBusqueda: MutableState<String>,
    private val productosDisponibles: MutableState<List<ProductoCB>>,
    private val productoSeleccionado: MutableState<ProductoCB?>
) : (Boolean, String?) -> Unit {

    // codigoExiste: the barcode is already registered
    override operator fun invoke(codigoExiste: Boolean, error: String?) {
        // This runs before every outcome, so no earlier selection carries over to the next check,
        // and the focus that a free code asks for below is not cleared again.
        productoSeleccionado.value = null
        focusManager.clearFocus()
        // An error only sets the message; codigo, the filter, the list and the dropdown keep their
        // values.
        if (error != null) {
            mensajeError.value = error
        } else if (codigoExiste) {
            mensajeError.value = "C\u00f3digo ya registrado"
            codigo.value = ""
            expanded.value = false
            focusManager.clearFocus()
        } else {
            // A code not yet registered starts a fresh product search. The old message, filter and
            // results are cleared, and the dropdown is opened.
            mensajeError.value = null
            filtroBusqueda.value = ""
            productosDisponibles.value = emptyList()
            expanded.value = true
            focusRequesterBusqueda.requestFocus()
        }
    }
}
