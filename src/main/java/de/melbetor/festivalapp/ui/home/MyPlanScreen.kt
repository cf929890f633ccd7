/*
 * Shows the user's favorite timetable entries as a scrollable list, grouped into one section per
 * festival day, under a top bar with a back button. MyPlanScreen reads the store from the
 * composition, and daySection builds each section as a header item followed by one row per entry.
 * Favorites whose dayId is null or matches no day go into a last section titled "Termin folgt".
 * Tapping a row passes the entry's artistId to onOpenAct.
 */
package de.melbetor.festivalapp.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import de.melbetor.festivalapp.data.FestivalStore
import de.melbetor.festivalapp.data.model.TimetableEntry
import de.melbetor.festivalapp.ui.components.FestivalBackground
import de.melbetor.festivalapp.ui.components.SectionTitle
import de.melbetor.festivalapp.ui.components.listHorizontalPadding
import de.melbetor.festivalapp.ui.LocalFestivalStore

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MyPlanScreen(onOpenAct: (String) -> Unit, onBack: () -> Unit) {
    val store: FestivalStore = LocalFestivalStore.current
    val favorites = store.favoriteEntries()

    Scaffold(
        modifier = Modifier.background(MaterialTheme.colorScheme.background),
        topBar = {
            TopAppBar(
                title = myPlanTitleText,
                navigationIcon = { IconButton(onClick = onBack, content = myPlanBackIcon) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
            )
        },
        containerColor = Color.Transparent
    ) { padding ->
        FestivalBackground {
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(horizontal = listHorizontalPadding(), vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The empty-state item appears only when there are no favorites; the spacer item at
            // the end is still added.
            if (favorites.isEmpty()) {
                item(content = myPlanEmptyState)
            }

            // Sections follow the order of store.days and skip days with no favorites, so with
            // three days and favorites only on the second, one section is shown.
            store.days.forEach { day ->
                val list = favorites.filter { it.dayId == day.id }
                if (list.isNotEmpty()) {
                    daySection("${day.label} ${day.dayMonth}", list, onOpenAct)
                }
            }
            // Entries without a day or with a day that is not part of the festival
            val unmatched = favorites.filter { entry ->
                entry.dayId == null || store.days.none { it.id == entry.dayId }
            }
            if (unmatched.isNotEmpty()) {
                daySection("Termin folgt", unmatched, onOpenAct)
            }

            item(content = myPlanSpacerItem)
        }
        }
    }
}

private fun LazyListScope.daySection(
    title: String,
    entries: List<TimetableEntry>,
    onOpenAct: (String) -> Unit
) {
    // Lazy list keys must be unique, so two sections with the same title would give two items the
    // same key, such as "header-Termin folgt".
    item(key = "header-$title") {
        SectionTitle(title, "${entries.size} Auftritte")
    }
    // Rows are keyed by entry id, so Compose keeps each row's state when the list changes; the
    // null contentType gives every row the same type.
    items(
        entries.size,
        key = { index -> entries[index].id },
        contentType = { null }
    ) { index ->
        val entry = entries[index]
        // The artistId is passed, not the entry id, so two entries of one artist open the same
        // act.
        ActRow(entry, onClick = { onOpenAct(entry.artistId) })
    }
}
