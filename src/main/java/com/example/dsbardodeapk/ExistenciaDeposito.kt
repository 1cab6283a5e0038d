package com.example.dsbardodeapk

// Data class para existencia en depósito
data class ExistenciaDeposito(
    val descripcionDeposito: String,
    val cantidadExistencia: String
)
