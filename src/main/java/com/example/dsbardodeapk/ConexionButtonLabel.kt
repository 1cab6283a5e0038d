/*
 * Button label that reads the shared loading flag: it shows a processing message while the flag is
 * true and the save prompt otherwise.
 */
package com.example.dsbardodeapk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class ConexionButtonLabel(
    private val loading: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (loading.value) "Procesando..." else "Guardar y continuar")
    }
}
