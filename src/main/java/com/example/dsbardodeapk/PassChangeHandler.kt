/*
 * Used as a text-change callback that writes each new string into the shared pass state.
 */
package com.example.dsbardodeapk

import androidx.compose.runtime.MutableState

internal class PassChangeHandler(private val pass: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        pass.value = value
    }
}
