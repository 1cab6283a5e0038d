/*
 * A zero-argument callback whose invocation changes no state.
 */
package com.example.dsbardodeapk

private object EmptyAction : () -> Unit {

    override operator fun invoke() = Unit
}
