/*
 * Shows the festival line-up in one of three representations (artist grid, day schedule or
 * timeline), with filters that survive recreation through rememberSaveable state. The top bar
 * toggles the search field and the favourites-only star, and the mode, day and genre bars below
 * write back into the same state. On each recomposition that state is passed down to whichever
 * representation is active. All parts read the shared store from LocalFestivalStore, and nothing
 * is shown but a placeholder until its timetable has entries.
 */
package de.melbetor.festivalapp.ui.lineup

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.melbetor.festivalapp.data.model.ArtistGroup
import de.melbetor.festivalapp.data.telemetry.Telemetry
import de.melbetor.festivalapp.ui.LocalFestivalStore
import de.melbetor.festivalapp.ui.components.ContentNotLoadedView
import de.melbetor.festivalapp.ui.components.EmptyState
import de.melbetor.festivalapp.ui.components.FestivalBackground
import de.melbetor.festivalapp.ui.components.SelectChip
import de.melbetor.festivalapp.ui.components.listHorizontalPadding
import de.melbetor.festivalapp.ui.theme.OFTheme

/** Selectable representations of the Line-Up (key to label). */
private val modes = listOf("overview" to "Künstler", "schedule" to "Tagesplan", "timeline" to "Zeitstrahl")

/**
 * The Line-Up with three representations: artist overview, day schedule and timeline.
 *
 * Genre chips and the star filter apply to all representations; the search is available outside the timeline,
 * the day picker outside the overview.
 */
@Composable
fun LineUpScreen(onOpenAct: (String) -> Unit) {
    // The store comes from a composition local, so this screen, DayBar and GenreBar all read the
    // same instance without it being passed down.
    val store = LocalFestivalStore.current

    // The mode is held as a plain key string that must match a key in modes, because ModePicker
    // selects by comparing against those keys and the body branches on "overview" and "schedule".
    var mode by rememberSaveable { mutableStateOf("overview") }
    var dayId by rememberSaveable { mutableStateOf("") }
    // A null genre means no genre filter, which is also what the "Alle Genres" chip selects.
    var genre by rememberSaveable { mutableStateOf<String?>(null) }
    var favoritesOnly by rememberSaveable { mutableStateOf(false) }
    var searchText by rememberSaveable { mutableStateOf("") }
    var searchOpen by rememberSaveable { mutableStateOf(false) }

    // without a selected day, preselect the store's default day
    androidx.compose.runtime.LaunchedEffect(store.days) {
        // The effect reruns whenever store.days changes, but it only fills in a day while none is
        // selected, so a day the user picked is never overwritten. If the store has no default
        // day, dayId stays empty.
        if (dayId.isEmpty()) {
            dayId = store.defaultDay?.id.orEmpty()
        }
    }

    // The Scaffold container and the top bar are transparent so that the FestivalBackground drawn
    // in the content shows behind the bar as well.
    Scaffold(
        modifier = Modifier.background(MaterialTheme.colorScheme.background),
        containerColor = Color.Transparent,
        topBar = {
            TopAppBar(
                title = { Text("Line-Up") },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
                actions = {
                    // the timeline ignores the search, so its button is hidden there
                    if (mode != "timeline") {
                        // Closing the search also clears its text, so a hidden query cannot keep
                        // filtering the overview or schedule.
                        IconButton(onClick = {
                            searchOpen = !searchOpen
                            if (!searchOpen) {
                                searchText = ""
                            }
                        }) {
                            Icon(
                                if (searchOpen) Icons.Rounded.Close else Icons.Rounded.Search,
                                if (searchOpen) "Suche schließen" else "Künstler suchen",
                            )
                        }
                    }
                    // the star toggle is available in all representations and filters them all
                    IconButton(onClick = { favoritesOnly = !favoritesOnly }) {
                        // The star keeps the accent tint in both states; only the filled or
                        // outlined icon shows whether the filter is on.
                        Icon(
                            if (favoritesOnly) Icons.Rounded.Star else Icons.Rounded.StarBorder,
                            "Nur Favoriten",
                            tint = OFTheme.accent,
                        )
                    }
                },
            )
        },
    ) { innerPadding ->
        FestivalBackground {
            Column(Modifier.fillMaxSize().padding(innerPadding)) {
                // The check uses the timetable even in the overview, so all three representations
                // wait until the timetable has loaded.
                if (store.timetable.isEmpty()) {
                    ContentNotLoadedView("Line-Up noch nicht geladen")
                    // Returning from the FestivalBackground lambda skips the search field, all
                    // bars and the content, leaving only the placeholder in the column.
                    return@FestivalBackground
                }
                // the search field is focused as soon as it opens
                if (searchOpen) {
                    // The requester is remembered only inside the open branch, so each time the
                    // field opens it gets a fresh requester attached to the new field.
                    val focusRequester = remember { FocusRequester() }
                    OutlinedTextField(
                        value = searchText,
                        onValueChange = { searchText = it },
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp).focusRequester(focusRequester),
                        placeholder = { Text("Künstler suchen…") },
                        leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) },
                        singleLine = true,
                        shape = CircleShape,
                        colors = OutlinedTextFieldDefaults.colors(),
                    )
                    // A Unit key runs this once per entry into composition, which means once per
                    // opening. Effects start after composition applies, so the focusRequester
                    // modifier is already attached when focus is requested.
                    LaunchedEffect(Unit) { focusRequester.requestFocus() }
                }
                // Telemetry counts only real switches, for example tapping "Zeitstrahl" while in
                // the overview counts "lineup.mode.timeline". Re-tapping the timeline chip is not
                // counted, but it still runs the timeline branch below.
                ModePicker(mode) { newMode ->
                    if (newMode != mode) {
                        Telemetry.count("lineup.mode.$newMode")
                    }
                    mode = newMode
                    if (newMode == "timeline") {
                        // The timeline hides the search button, so the field and its text are
                        // cleared here; otherwise they would reappear when the user switches back.
                        searchOpen = false
                        searchText = ""
                        // switch to the current festival day if there is one, else keep the selected day
                        store.currentDay()?.let { dayId = it.id }
                    }
                }
                // the day picker only matters in the day-based representations
                if (mode != "overview") {
                    // The selected id flows back into dayId, which both the schedule and the
                    // timeline read on the next recomposition.
                    DayBar(dayId) { dayId = it }
                }
                GenreBar(genre) { genre = it }
                if (mode == "overview") {
                    // in the overview, filter the artists by genre, search and favorites
                    val groups = store.artists(genre, searchText)
                        .filter { !favoritesOnly || store.isFavorite(it) }
                    // The favourites filter is applied here after the store has filtered by genre
                    // and search text, so the star works on the store's result list.
                    ArtistGrid(groups, onOpenAct)
                } else if (mode == "schedule") {
                    // the schedule filters by genre, favorites and search
                    TimetableDayList(dayId, genre, favoritesOnly, searchText, onOpenAct)
                } else {
                    // the timeline filters by genre and favorites, but not by search
                    TimelineEpg(dayId, genre, favoritesOnly, onOpenAct)
                }
            }
        }
    }
}

/**
 * Lays out one chip per entry of modes in a horizontally scrolling row, so the chips stay
 * reachable on narrow screens. Only the chip whose key equals the current mode is marked selected.
 */
@Composable
private fun ModePicker(mode: String, onSelect: (String) -> Unit) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        modes.forEach { (key, label) ->
            SelectChip(label, selected = mode == key, onClick = { onSelect(key) })
        }
    }
}

/**
 * Draws one fixed 56 by 52 dp tile per store day, in the store's order, and highlights the tile
 * whose id equals selectedDayId. Tapping a tile reports that day's id.
 */
@Composable
private fun DayBar(selectedDayId: String, onSelect: (String) -> Unit) {
    val store = LocalFestivalStore.current
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 0.dp).padding(bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        store.days.forEach { day ->
            val active = day.id == selectedDayId
            // Clipping comes before background and clickable so that both the fill and the touch
            // ripple follow the 14 dp rounded corners.
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (active) OFTheme.accent else MaterialTheme.colorScheme.surfaceVariant)
                    .clickable { onSelect(day.id) }
                    .size(width = 56.dp, height = 52.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Text(day.weekdayShort, style = MaterialTheme.typography.titleSmall, color = if (active) Color.White else MaterialTheme.colorScheme.onSurface)
                Text(
                    day.dayMonth,
                    style = MaterialTheme.typography.labelSmall,
                    color = if (active) Color.White.copy(alpha = 0.85f) else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Draws an "Alle Genres" chip followed by one chip per genre from the store. Tapping the active
 * genre chip clears the filter again, for example "Rock" selected and tapped gives null.
 */
@Composable
private fun GenreBar(selectedGenre: String?, onSelect: (String?) -> Unit) {
    val store = LocalFestivalStore.current
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 0.dp).padding(bottom = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        SelectChip("Alle Genres", selected = selectedGenre == null, onClick = { onSelect(null) })
        store.allGenres.forEach { genre ->
            val active = selectedGenre == genre
            // The chip colour comes from the theme helper, with the store's genre colour overrides
            // passed in.
            SelectChip(
                genre,
                selected = active,
                color = OFTheme.genreColor(genre, store.genreColorOverrides),
                onClick = { onSelect(if (active) null else genre) },
            )
        }
    }
}

/**
 * Shows an empty state when the filtered list has no groups. Otherwise it lays out an adaptive
 * grid in which every column is at least 130 dp wide, so 300 dp of width holds two columns,
 * because three would need 414 dp with the 12 dp gaps.
 */
@Composable
private fun ArtistGrid(groups: List<ArtistGroup>, onOpenAct: (String) -> Unit) {
    if (groups.isEmpty()) {
        EmptyState("Keine Künstler", "Für diese Auswahl gibt es keine Künstler.", Icons.Rounded.MusicNote)
        return
    }
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 130.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = listHorizontalPadding(), vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Group ids serve as item keys and so must be unique within the list, since the lazy grid
        // rejects duplicate keys. A tap opens group.artistId, not the group id.
        items(
            items = groups,
            key = { group -> group.id },
        ) { group ->
            // The card shows image, favourite star, genre and days; a tap opens the artist's act.
            ArtistCard(group) { onOpenAct(group.artistId) }
        }
        // full-width spacer at the end of the grid
        item(span = { GridItemSpan(maxLineSpan) }) {
            // This item spans the full line, so the spacer sits on its own row and adds room below
            // the last cards.
            Spacer(Modifier.height(16.dp))
        }
    }
}

/** The grid's plain tile (initials and name); the grid draws the fuller [ArtistCard]. */
@Composable
private fun ArtistInitialsTile(group: ArtistGroup, onOpenAct: (String) -> Unit) {
            // The whole column, both image square and name, is one click target that reports the
            // artist id.
            Column(
                modifier = Modifier.fillMaxWidth().clickable { onOpenAct(group.artistId) },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The square placeholder keeps its height equal to the column width through
                // aspectRatio(1f).
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .clip(RoundedCornerShape(12.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant),
                    contentAlignment = Alignment.Center,
                ) {
                    // The initials are the first characters of the first two space-separated
                    // words, so "Blue Night Orchestra" gives "BN". A one-word name gives a single
                    // letter, and the empty pieces that double spaces create are skipped by
                    // firstOrNull.
                    Text(
                        group.artist.split(" ").mapNotNull { it.firstOrNull() }.take(2).joinToString(""),
                        style = MaterialTheme.typography.titleLarge,
                    )
                }
                // The name is limited to two lines so that tiles with long names stay close in
                // height.
                Text(
                    group.artist,
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                )
            }
}
