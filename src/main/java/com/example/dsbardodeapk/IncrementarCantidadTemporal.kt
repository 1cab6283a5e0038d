/*
 * Adds one to the shared temporary quantity each time it is invoked, with no upper bound.
 */
package com.example.dsbardodeapk

import androidx.compose.runtime.MutableState

class IncrementarCantidadTemporal(
    private val cantidadTemporal: MutableState<Int>
) : () -> Unit {

    override fun invoke() {
        cantidadTemporal.value = cantidadTemporal.value + 1
    }
}
