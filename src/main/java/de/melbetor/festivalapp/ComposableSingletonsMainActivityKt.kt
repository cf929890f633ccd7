/*
 * Holds one composable lambda for a navigation destination; it takes a back-stack entry and
 * renders MapScreen with no arguments.
 */
package de.melbetor.festivalapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import de.melbetor.festivalapp.ui.map.MapScreen

internal object ComposableSingletonsMainActivity {
    // Navigation destination content for the map tab.
    internal val mainMapTabContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        MapScreen()
    }
}
