/*
 * Invoking it clears the shared flag that keeps the delete confirmation shown.
 */
package com.example.dsbardodeapk

import androidx.compose.runtime.MutableState

class CerrarConfirmacionEliminar(
    private val showDeleteConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDeleteConfirm.value = false
    }
}
