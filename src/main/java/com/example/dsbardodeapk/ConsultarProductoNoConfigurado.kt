package com.example.dsbardodeapk

// Función utilitaria para parámetros de conexión no configurados
fun consultarProductoNoConfigurado(onResult: (com.example.dsbardodeapk.Producto?, String?) -> Unit) {
    // Reports failure at once with no product; no query is attempted.
    onResult(null, "Parámetros de conexión no configurados correctamente.")
}
