/*
 * Holds a deposit description with its quantity on hand, both as text.
 */
package com.example.dsbardodeapk

data class ExistenciaDepositoCBCOpi(
    val descripcionDeposito: String,
    val cantidadExistencia: String
)
