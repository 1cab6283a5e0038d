package com.example.dsbardodeapk

import androidx.navigation.PopUpToBuilder

/**
 * Inclusive also pops the target destination itself, not only those above it.
 */
internal data object PopUpToInclusive : (PopUpToBuilder) -> Unit {
    override fun invoke(builder: PopUpToBuilder) {
        builder.inclusive = true
    }
}
