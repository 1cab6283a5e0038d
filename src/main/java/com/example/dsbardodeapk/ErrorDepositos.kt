/*
 * Reports a failure to onResult as an empty DepositoOpi list and the exception message prefixed
 * with "Error: ".
 */
package com.example.dsbardodeapk

suspend fun errorDepositos(onResult: (List<DepositoOpi>, String) -> Unit, e: Exception) {
    onResult(
        emptyList(),
        "Error: ${e.message}"
    )
}
