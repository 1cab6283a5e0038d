/*
 * Removes the product selected for deletion from the scanned list, closes the confirmation and
 * puts a removal notice in the shared message state.
 */
package com.example.dsbardodeapk

import androidx.compose.runtime.MutableState

class EliminarProductoEscaneado(
    private val productosEscaneados: MutableState<List<ProductoEscaneadoOpi>>,
    private val productoAEliminar: MutableState<ProductoEscaneadoOpi?>,
    private val showDeleteConfirm: MutableState<Boolean>,
    private val mensajeError: MutableState<String?>
) : () -> Unit {

    override fun invoke() {
        // Matches by codProd, so every scanned entry sharing the selected code is removed.
        productosEscaneados.value =
            productosEscaneados.value.filter { it.codProd != productoAEliminar.value?.codProd }
        showDeleteConfirm.value = false
        mensajeError.value = "Producto eliminado: ${productoAEliminar.value?.descrip}"
    }
}
