/*
 * Passes the found products to the callback with a null error.
 */
package com.example.dsbardodeapk

private fun buscarProductosEncontrados(onResult: (List<ProductoCB>, String?) -> Unit, lista: List<ProductoCB>) {
    onResult(lista, null)
}
