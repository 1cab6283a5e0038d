/*
 * Removes the selected product from the scanned list, hides the confirmation and posts a status
 * message.
 */
package com.example.dsbardodeapk

import androidx.compose.runtime.MutableState

private class EliminarProductoConfirmado(
    private val productosEscaneados: MutableState<List<ProductoEscaneado>>,
    private val productoAEliminar: MutableState<ProductoEscaneado?>,
    private val showDeleteConfirm: MutableState<Boolean>,
    private val mensajeError: MutableState<String>
): () -> Unit {
    override fun invoke() {
        // Every entry with the same codProd is removed together; with no selection, only entries
        // whose codProd is null are dropped.
        productosEscaneados.value = productosEscaneados.value.filter {
            it.codProd != productoAEliminar.value?.codProd
        }
        showDeleteConfirm.value = false
        mensajeError.value = "Producto eliminado: ${productoAEliminar.value?.descrip}"
    }
}
