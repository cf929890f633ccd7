package de.melbetor.festivalapp.ui.lineup

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.melbetor.festivalapp.data.model.ArtistGroup

// Renders one artist card of the grid; a click opens the artist's act.
private class ArtistGridItemContent(
    private val items: List<Any>,
    private val onOpenAct: (String) -> Unit,
) {
    @Composable
    fun LazyGridItemScope.Item(index: Int) {
        // Every item must be an ArtistGroup, or this cast throws.
        val group = items[index] as ArtistGroup
        // Remembered on onOpenAct and group, so the same click lambda is reused until either
        // changes.
        val onClick = remember(onOpenAct, group) { { onOpenAct(group.artistId) } }
        ArtistCard(group, onClick)
    }
}
