/*
 * Pairs a deposit's description with its stock quantity, both kept as strings.
 */
package com.example.dsbardodeapk

data class ExistenciaDepositoCB(
    val descripcionDeposito: String,
    val cantidadExistencia: String
)
