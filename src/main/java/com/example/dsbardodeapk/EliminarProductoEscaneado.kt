package com.example.dsbardodeapk

import androidx.compose.runtime.MutableState

class EliminarProductoEscaneado(
    private val productosEscaneadosDelegate: MutableState<List<ProductoEscaneadoOpi>>,
    private val productoAEliminarDelegate: MutableState<ProductoEscaneadoOpi?>,
    private val showDeleteConfirmDelegate: MutableState<Boolean>,
    private val mensajeErrorDelegate: MutableState<String?>
) : () -> Unit {

    override fun invoke() {
        // Removes every entry sharing the pending codProd, duplicates included, not just one.
        productosEscaneadosDelegate.value =
            productosEscaneadosDelegate.value.filter { it.codProd != productoAEliminarDelegate.value?.codProd }
        showDeleteConfirmDelegate.value = false
        // The pending product is left set, so its descrip is still readable here.
        mensajeErrorDelegate.value = "Producto eliminado: ${productoAEliminarDelegate.value?.descrip}"
    }
}
