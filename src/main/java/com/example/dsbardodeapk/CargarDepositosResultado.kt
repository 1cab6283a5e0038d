/*
 * Passes a loaded Deposito list to onResult, with a null error string marking success.
 */
package com.example.dsbardodeapk

private class CargarDepositosResultado(
    private val onResult: (List<Deposito>, String?) -> Unit,
    private val lista: List<Deposito>
): () -> Unit {

    override fun invoke() {
        onResult(lista, null)
    }
}
