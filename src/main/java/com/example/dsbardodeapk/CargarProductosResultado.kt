/*
 * Passes a loaded ProductoCBC list to onResult, with a null error string marking success.
 */
package com.example.dsbardodeapk

private class CargarProductosResultado(
    private val onResult: (List<ProductoCBC>, String?) -> Unit,
    private val lista: List<ProductoCBC>
): () -> Unit {
    override fun invoke() {
        onResult(lista, null)
    }
}
