/*
 * Supplies the label for the validate button, and the label follows the shared loading flag.
 */
package com.example.dsbardodeapk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ValidarButtonText(
    private val loading: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(button: RowScope) {
        // Reading loading.value here makes the label recompose whenever the flag changes.
        Text(if (loading.value) "Validando..." else "Validar conexión")
    }
}
