package com.example.dsbardodeapk

import androidx.compose.runtime.MutableState

class IncrementarCantidadTemporal(
    private val cantidadTemporalDelegate: MutableState<Int>
) : () -> Unit {

    /**
     * No upper bound: at Int.MAX_VALUE the sum wraps to Int.MIN_VALUE.
     */
    override fun invoke() {
        val current = cantidadTemporalDelegate.value
        cantidadTemporalDelegate.value = current + 1
    }
}
