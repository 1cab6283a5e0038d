/*
 * Used as a text-change callback that writes each new string into the shared ip state.
 */
package com.example.dsbardodeapk

import androidx.compose.runtime.MutableState

internal class IpChangeHandler(private val ip: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        ip.value = value
    }
}
