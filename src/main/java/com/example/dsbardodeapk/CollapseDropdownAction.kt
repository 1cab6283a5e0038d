/*
 * Closes the dropdown without touching the search text, results or focus.
 */
package com.example.dsbardodeapk

import androidx.compose.runtime.MutableState

private class CollapseDropdownAction(
    private val expanded: MutableState<Boolean>
) : () -> Unit {

    override operator fun invoke() {
        expanded.value = false
    }
}
