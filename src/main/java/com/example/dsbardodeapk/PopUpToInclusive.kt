/*
 * Marks a popUpTo as inclusive so its target destination is also popped.
 */
package com.example.dsbardodeapk

import androidx.navigation.PopUpToBuilder

internal object PopUpToInclusive : (PopUpToBuilder) -> Unit {
    override fun invoke(popUpTo: PopUpToBuilder) {
        popUpTo.inclusive = true
    }
}
