/*
 * Reports a caught exception to the completion callback as a failure.
 */
package com.example.dsbardodeapk

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.reportInventoryError(
    onComplete: (Boolean, String) -> Unit,
    e: Exception
) {
    // A null exception message falls back to a fixed Spanish default.
    onComplete(false, "❌ Error: ${e.message ?: "Error desconocido al procesar el inventario"}")
}
