package de.melbetor.festivalapp.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush

import de.melbetor.festivalapp.ui.theme.OFTheme

/**
 * Full-screen festival backdrop behind a screen's content. Callers may leave the content early
 * with `return@FestivalBackground`; the backdrop is drawn either way.
 */
@Composable
fun FestivalBackground(content: @Composable () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(OFTheme.backgroundTopDark, OFTheme.backgroundBottomDark))),
    ) {
        // Screens without a Scaffold get light text on the dark backdrop as well.
        CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onBackground) {
            content()
        }
    }
}
