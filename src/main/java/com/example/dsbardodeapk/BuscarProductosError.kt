/*
 * On a search exception, sends an empty list and a prefixed message.
 */
package com.example.dsbardodeapk

import kotlin.collections.emptyList

private fun buscarProductosError(onResult: (List<ProductoCB>, String?) -> Unit, e: Exception) {
    onResult(emptyList(), "Error al buscar productos: ${e.message}")
}
