/*
 * Navigation options that pop the back stack to configConexion, with PopUpToInclusive passed to
 * popUpTo.
 */
package com.example.dsbardodeapk

import androidx.navigation.NavOptionsBuilder

object NavigateWithPopUp : (NavOptionsBuilder) -> Unit {
    override fun invoke(options: NavOptionsBuilder) {
        options.popUpTo("configConexion", PopUpToInclusive)
    }
}
