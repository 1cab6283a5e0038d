/*
 * Passes a loaded DepositoOpi list to onResult with a null message, which separates success from
 * the error paths.
 */
package com.example.dsbardodeapk

suspend fun resultadoDepositos(onResult: (List<DepositoOpi>, String?) -> Unit, lista: List<DepositoOpi>) {
    onResult(
        lista,
        null
    )
}
