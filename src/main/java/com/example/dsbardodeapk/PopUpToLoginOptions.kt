/*
 * Builds navigation options that pop the back stack up to the "login" route, configured by
 * PopUpToInclusive.
 */
package com.example.dsbardodeapk

import androidx.navigation.NavOptionsBuilder

internal data object PopUpToLoginOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(builder: NavOptionsBuilder) {
        builder.popUpTo("login", popUpToBuilder = PopUpToInclusive)
    }
}
