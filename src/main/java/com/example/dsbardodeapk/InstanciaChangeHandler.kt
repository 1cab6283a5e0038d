/*
 * Used as a text-change callback that writes each new string into the shared instancia state.
 */
package com.example.dsbardodeapk

import androidx.compose.runtime.MutableState

internal class InstanciaChangeHandler(private val instancia: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        instancia.value = value
    }
}
