/*
 * Keyboard action callback that ignores its scope and moves focus to the password field through
 * its FocusRequester.
 */
package com.example.dsbardodeapk

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.focus.FocusRequester

internal class FocusPasswordAction(private val passwordFocusRequester: FocusRequester) :
    (KeyboardActionScope) -> Unit {

  override fun invoke(scope: KeyboardActionScope) {
    passwordFocusRequester.requestFocus()
  }
}
