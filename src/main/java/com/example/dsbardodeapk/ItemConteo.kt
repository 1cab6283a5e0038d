package com.example.dsbardodeapk

/**
 * Un artículo de la lista de conteo.
 */
data class ItemConteo(
    val codigo: String,
    val descripcion: String,
    val sistema: Double,
    val fisico: Double,
    val diferencia: Double
)
