/*
 * Without connection settings, a code lookup reports false and a fixed message.
 */
package com.example.dsbardodeapk

private fun consultarCodigoSinConfiguracion(onResult: (Boolean, String?) -> Unit) {
    onResult(false, "Parámetros de conexión no configurados correctamente.")
}
