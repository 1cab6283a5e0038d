/*
 * Clears the shared editing index and then shows the dialog, so no earlier edit position carries
 * into it.
 */
package com.example.dsbardodeapk

import androidx.compose.runtime.MutableState

class ResetEditingAndShow(
    private val editingIndex: MutableState<Int?>,
    private val showDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        editingIndex.value = null
        showDialog.value = true
    }
}
