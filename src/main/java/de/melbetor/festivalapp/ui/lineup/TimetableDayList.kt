package de.melbetor.festivalapp.ui.lineup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.melbetor.festivalapp.ui.LocalFestivalStore
import de.melbetor.festivalapp.ui.components.listHorizontalPadding
import de.melbetor.festivalapp.ui.home.ActRow

/**
 * Day schedule of the Line-Up: the day's performances in running order, one row each, filtered
 * by genre, favourites and search. A tap opens the artist's act.
 */
@Composable
fun TimetableDayList(
    dayId: String,
    genre: String?,
    favoritesOnly: Boolean,
    search: String,
    onOpenAct: (String) -> Unit,
) {
    val store = LocalFestivalStore.current
    val query = search.trim()
    val entries = store.entries(dayId).filter { e ->
        (genre == null || genre in e.genres) &&
            (!favoritesOnly || store.isFavorite(e)) &&
            (query.isEmpty() || e.artist.contains(query, ignoreCase = true))
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = listHorizontalPadding(), vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        items(entries, key = { it.id }) { entry ->
            ActRow(entry) { onOpenAct(entry.artistId) }
        }
        item(content = ComposableSingletonsTimetableDayListKt.lambda_1618316962)
    }
}
