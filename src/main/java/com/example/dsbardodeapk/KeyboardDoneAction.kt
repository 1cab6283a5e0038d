/*
 * Runs when a keyboard action fires: it closes the dropdown, then clears focus from the screen,
 * and ignores the scope it is given.
 */
package com.example.dsbardodeapk

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

private class KeyboardDoneAction(
    private val focusManager: FocusManager,
    private val expanded: MutableState<Boolean>
) : (KeyboardActionScope) -> Unit {

    override operator fun invoke(scope: KeyboardActionScope) {
        expanded.value = false
        focusManager.clearFocus()
    }
}
