package com.example.dsbardodeapk

import kotlin.jvm.internal.Ref

class ApplyFactor(private val isMultiplication: Boolean, private val factor: Ref.DoubleRef) : Function1<Double, Double> {
    override fun invoke(p1: Double): Double {
        // Reads factor on every call; dividing by zero gives Infinity or NaN.
        return if (isMultiplication) p1 * factor.element else p1 / factor.element
    }
}
