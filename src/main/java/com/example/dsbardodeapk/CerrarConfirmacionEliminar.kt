package com.example.dsbardodeapk

import androidx.compose.runtime.MutableState

class CerrarConfirmacionEliminar(
    private val showDeleteConfirmDelegate: MutableState<Boolean>
) : () -> Unit {
    /**
     * Only hides the dialog; the pending product stays set.
     */
    override fun invoke() {
        showDeleteConfirmDelegate.value = false
    }
}
