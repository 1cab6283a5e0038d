package com.example.dsbardodeapk

import androidx.navigation.PopUpToBuilder

object PopUpToInclusive : (PopUpToBuilder) -> Unit {
    /**
     * inclusive also removes the popUpTo destination itself from the back stack.
     */
    override fun invoke(popUpTo: PopUpToBuilder) {
        popUpTo.inclusive = true
    }
}
