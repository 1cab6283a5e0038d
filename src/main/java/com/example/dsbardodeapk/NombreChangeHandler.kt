/*
 * Used as a text-change callback that writes each new string into the shared nombre state.
 */
package com.example.dsbardodeapk

import androidx.compose.runtime.MutableState

internal class NombreChangeHandler(private val nombre: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        nombre.value = value
    }
}
