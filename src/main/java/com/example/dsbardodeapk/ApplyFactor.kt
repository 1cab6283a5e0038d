/*
 * Multiplies or divides a value by a shared, mutable factor.
 */
package com.example.dsbardodeapk

import kotlin.jvm.internal.Ref

class ApplyFactor(private val isMultiplication: Boolean, private val factor: Ref.DoubleRef) : (Double) -> Double {
    override fun invoke(valor: Double): Double {
        // factor.element is read on every call, so later updates to it take effect.
        return if (isMultiplication) valor * factor.element else valor / factor.element
    }
}
