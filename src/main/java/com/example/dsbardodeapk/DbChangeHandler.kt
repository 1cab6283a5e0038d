/*
 * Used as a text-change callback that writes each new string into the shared db state.
 */
package com.example.dsbardodeapk

import androidx.compose.runtime.MutableState

internal class DbChangeHandler(private val db: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        db.value = value
    }
}
