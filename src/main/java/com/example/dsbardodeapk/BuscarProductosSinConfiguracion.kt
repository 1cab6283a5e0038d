/*
 * Without connection settings, a search yields an empty list and fixed message.
 */
package com.example.dsbardodeapk

import kotlin.collections.emptyList

private fun buscarProductosSinConfiguracion(onResult: (List<ProductoCB>, String?) -> Unit) {
    onResult(emptyList(), "Parámetros de conexión no configurados correctamente.")
}
