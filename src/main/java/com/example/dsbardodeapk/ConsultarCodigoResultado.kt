/*
 * Passes whether the code exists to the callback with a null error.
 */
package com.example.dsbardodeapk

private fun consultarCodigoResultado(onResult: (Boolean, String?) -> Unit, existe: Boolean) {
    onResult(existe, null)
}
