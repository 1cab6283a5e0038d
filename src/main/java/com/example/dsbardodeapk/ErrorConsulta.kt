package com.example.dsbardodeapk

// Función utilitaria para error de consulta
fun errorConsulta(onResult: (Producto?, String?) -> Unit, e: Exception) {
    // If e.message is null, the text shows the word "null".
    onResult(null, "Error al consultar la base de datos: ${e.message}")
}
