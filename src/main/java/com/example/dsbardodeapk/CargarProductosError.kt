/*
 * Reports a failed ProductoCBC load as an empty list plus "Error: " and the exception message,
 * which reads "null" if absent.
 */
package com.example.dsbardodeapk

private class CargarProductosError(
    private val onResult: (List<ProductoCBC>, String?) -> Unit,
    private val e: Exception
): () -> Unit {

    override fun invoke() {
        onResult(emptyList(), "Error: ${e.message}")
    }
}
