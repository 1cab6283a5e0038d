/*
 * Navigation option that pops the back stack up to and including the "conexion" destination.
 */
package com.example.dsbardodeapk

import androidx.navigation.NavOptionsBuilder

internal object NavigateToConexion : (NavOptionsBuilder) -> Unit {
    override fun invoke(navigate: NavOptionsBuilder) {
        // Because the pop is inclusive, "conexion" itself is also removed.
        navigate.popUpTo("conexion") {
            PopUpToInclusive(this)
        }
    }
}
