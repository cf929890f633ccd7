package de.melbetor.festivalapp.ui.lineup

import androidx.compose.ui.focus.FocusRequester

// Moves focus to the line-up's focus target.
private suspend fun requestLineUpFocus(focusRequester: FocusRequester) {
    // The requester must already be attached through a focus modifier, or this throws.
    focusRequester.requestFocus()
}
