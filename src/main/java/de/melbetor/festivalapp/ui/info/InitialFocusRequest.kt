/*
 * Suspending helper that asks the given requester to take focus.
 */
package de.melbetor.festivalapp.ui.info

import androidx.compose.ui.focus.FocusRequester

private suspend fun requestInitialFocus(focusRequester: FocusRequester) {
    focusRequester.requestFocus()
}
