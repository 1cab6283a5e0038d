/*
 * Used as a text-change callback that writes each new string into the shared user state.
 */
package com.example.dsbardodeapk

import androidx.compose.runtime.MutableState

internal class UserChangeHandler(private val user: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        user.value = value
    }
}
