/*
 * Provides the FestivalStore to composables; reading it without a provider throws.
 */
package de.melbetor.festivalapp.ui

import androidx.compose.runtime.staticCompositionLocalOf

import de.melbetor.festivalapp.data.FestivalStore

val LocalFestivalStore = staticCompositionLocalOf<FestivalStore> {
    error("FestivalStore not provided")
}
