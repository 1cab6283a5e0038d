package com.example.dsbardodeapk

// Función utilitaria para producto no encontrado
fun productoNoEncontrado(onResult: (Producto?, String?) -> Unit) {
    // A null product with a message is how callers see a miss.
    onResult(null, "Producto No Encontrado")
}
