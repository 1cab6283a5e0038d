/*
 * Clears the shared delete-confirmation flag by setting it to false when called as a no-argument
 * callback.
 */
package com.example.dsbardodeapk

import androidx.compose.runtime.MutableState

private class CancelarEliminacion(private val showDeleteConfirm: MutableState<Boolean>): () -> Unit {

    override fun invoke() {
        showDeleteConfirm.value = false
    }
}
