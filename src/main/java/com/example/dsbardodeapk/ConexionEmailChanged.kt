/*
 * Text field handler that copies each new value into the shared access-email state.
 */
package com.example.dsbardodeapk

import androidx.compose.runtime.MutableState

class ConexionEmailChanged(
    private val emailAcceso: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        emailAcceso.value = it
    }
}
