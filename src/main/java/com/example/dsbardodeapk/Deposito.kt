package com.example.dsbardodeapk

// Modelo de datos para los depósitos
data class Deposito(
    val codUbic: String,
    val descrip: String
)
