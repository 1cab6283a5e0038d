/*
 * Reports missing connection settings to onResult as an empty DepositoOpi list with a fixed
 * message.
 */
package com.example.dsbardodeapk

suspend fun sinParametrosDepositos(onResult: (List<DepositoOpi>, String) -> Unit) {
    onResult(
        emptyList(),
        "Parámetros de conexión no configurados correctamente."
    )
}
