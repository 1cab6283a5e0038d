/*
 * Reports missing connection parameters as an empty Deposito list plus a fixed message; operator
 * invoke makes it callable.
 */
package com.example.dsbardodeapk

private class CargarDepositosSinConfiguracion(private val onResult: (List<Deposito>, String?) -> Unit) {
    operator fun invoke() {
        onResult(emptyList(), "Parámetros de conexión no configurados correctamente.")
    }
}
