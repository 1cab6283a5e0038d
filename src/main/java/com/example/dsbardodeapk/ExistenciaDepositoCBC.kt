/*
 * Holds one deposit description and its stock quantity, both as plain strings.
 */
package com.example.dsbardodeapk

data class ExistenciaDepositoCBC(
    val descripcionDeposito: String,
    val cantidadExistencia: String
)
