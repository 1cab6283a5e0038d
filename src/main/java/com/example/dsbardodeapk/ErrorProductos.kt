/*
 * Reports a failure to onResult as an empty ProductoCBCOpi list and the exception message prefixed
 * with "Error: ".
 */
package com.example.dsbardodeapk

suspend fun errorProductos(onResult: (List<ProductoCBCOpi>, String) -> Unit, e: Exception) {
    onResult(
        emptyList(),
        "Error: ${e.message}"
    )
}
