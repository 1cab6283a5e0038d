package com.example.dsbardodeapk

// Función utilitaria para producto encontrado
fun productoEncontrado(onResult: (Producto?, String?) -> Unit, prod: Producto) {
    // Passing null as the message marks the result as a success.
    onResult(prod, null)
}
