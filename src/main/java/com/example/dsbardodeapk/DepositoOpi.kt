package com.example.dsbardodeapk

// Modelo de datos para los depósitos OPI
data class DepositoOpi(
    val codUbic: String,
    val descrip: String
)
