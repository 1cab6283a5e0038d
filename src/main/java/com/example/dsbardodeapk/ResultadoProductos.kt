/*
 * Passes a loaded ProductoCBCOpi list to onResult with a null message, which separates success
 * from the error paths.
 */
package com.example.dsbardodeapk

suspend fun resultadoProductos(onResult: (List<ProductoCBCOpi>, String?) -> Unit, lista: List<ProductoCBCOpi>) {
    onResult(
        lista,
        null
    )
}
