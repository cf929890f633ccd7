/*
 * Shows the detail screen for one artist, built from the group that store.performances returns for
 * artistId, and turns the calendar action's outcome into a dialog. The screen keeps a single piece
 * of local state, alert, a title and message pair: any non-null value shows an AlertDialog, and
 * both dismissing it and pressing OK set it back to null. The calendar button syncs at once when
 * CalendarService.hasPermission is true; otherwise it asks for read and write calendar permission,
 * and the launcher callback then takes the same syncCalendar path. syncCalendar keeps only
 * calendar-ready performances, calls CalendarService.sync and maps its Done, Denied or Error
 * result, through calendarSummary for Done, into the alert pair. PerformanceRows, InfoRow and
 * ArtistLinkButton draw the per-performance rows and the link buttons inside the list.
 */
package de.melbetor.festivalapp.ui.lineup

import android.Manifest
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.melbetor.festivalapp.data.FestivalStore
import de.melbetor.festivalapp.data.model.ArtistGroup
import de.melbetor.festivalapp.data.model.ArtistLink
import de.melbetor.festivalapp.data.model.TimetableEntry
import de.melbetor.festivalapp.data.telemetry.Telemetry
import de.melbetor.festivalapp.ui.LocalFestivalStore
import de.melbetor.festivalapp.ui.components.ArtistImage
import de.melbetor.festivalapp.ui.components.EmptyState
import de.melbetor.festivalapp.ui.components.FestivalBackground
import de.melbetor.festivalapp.ui.components.OFCard
import de.melbetor.festivalapp.ui.components.TagPill
import de.melbetor.festivalapp.ui.components.listHorizontalPadding
import de.melbetor.festivalapp.ui.theme.OFTheme
import de.melbetor.festivalapp.ui.theme.SymbolMap
import de.melbetor.festivalapp.ui.theme.displayStyle
import de.melbetor.festivalapp.util.CalendarService
import de.melbetor.festivalapp.util.IcsExporter
import de.melbetor.festivalapp.util.openUrl

/**
 * Detail page for one artist: hero image with the artist name and genres, a performance block
 * (stage, day, time), links, an "About the performance" section and actions (favourite, calendar, .ics export).
 */
@Composable
fun ActDetailScreen(artistId: String, onBack: () -> Unit) {
    val store = LocalFestivalStore.current
    val context = LocalContext.current
    // Nothing here is remembered, so the group is fetched from the store again on every
    // recomposition, and the top bar, list and actions all read this one value.
    val group = store.performances(artistId)
    // Telemetry: opening an act-detail screen.
    LaunchedEffect(artistId) { Telemetry.count("act.detail") }
    // A null value means no dialog is shown. Both the permission callback and the calendar button
    // pass a setter for this state to syncCalendar, so whatever pair it reports becomes the
    // visible notice.
    var alert by remember { mutableStateOf<Pair<String, String>?>(null) }

    // Calendar permission request; syncs only once every requested permission was granted.
    val calendarPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        if (results.values.all { it }) syncCalendar(group, context, store) { alert = it }
        else alert = "Kein Kalenderzugriff" to
            "Erlaube den Zugriff in den Systemeinstellungen unter \u201eBerechtigungen\u201c."
    }

    // True when at least one performance has a dayId. It only enables the .ics share button, which
    // exports that same dayId-filtered list under a file base name slugged from the artist:
    // lowercased, with every run outside a-z and 0-9 turned into one dash, so "Mañana Crew"
    // becomes "open-flair-ma-ana-crew". The calendar sync button is never disabled by this flag.
    val calendarable = group.sorted.any { it.dayId != null }
    // Notice after a calendar action.
    alert?.let { (title, message) ->
        AlertDialog(
            onDismissRequest = { alert = null },
            confirmButton = { TextButton(onClick = { alert = null }) { Text("OK") } },
            title = { Text(title) },
            text = { Text(message) },
        )
    }

    // The Scaffold and its top bar are given transparent container colours, so what shows behind
    // them comes from the theme background set on the modifier and from FestivalBackground in the
    // content.
    Scaffold(
        modifier = Modifier.background(MaterialTheme.colorScheme.background),
        containerColor = Color.Transparent,
        topBar = {
            TopAppBar(
                title = { Text(group.artist, maxLines = 1) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Zurück")
                    }
                },
                actions = {
                    IconButton(onClick = {
                        if (CalendarService.hasPermission(context)) syncCalendar(group, context, store) { alert = it }
                        else calendarPermissionLauncher.launch(
                            arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
                        )
                    }) { Icon(Icons.Rounded.CalendarMonth, "In den Kalender") }
                    IconButton(
                        onClick = {
                            val dated = group.sorted.filter { it.dayId != null }
                            IcsExporter.share(
                                context, dated, "Open Flair – ${group.artist}",
                                "open-flair-${group.artist.lowercase().replace(Regex("[^a-z0-9]+"), "-")}",
                                store.stages,
                            )
                        },
                        enabled = calendarable,
                    ) { Icon(Icons.AutoMirrored.Rounded.OpenInNew, "Als .ics teilen") }
                    IconButton(onClick = { store.toggleFavorite(group) }) {
                        // The star is filled while store.isFavorite(group) is true and outlined
                        // otherwise; a click passes the whole group to store.toggleFavorite.
                        Icon(
                            if (store.isFavorite(group)) Icons.Rounded.Star else Icons.Rounded.StarBorder,
                            contentDescription = "Favorit",
                            tint = OFTheme.accent,
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
        },
    ) { inner ->
        FestivalBackground {
            // An artist with no performances gets an empty-state message instead of the list. The
            // top bar above still shows the artist name and all three actions.
            if (group.performances.isEmpty()) {
                Box(Modifier.fillMaxSize().padding(inner)) {
                    EmptyState(
                        title = "Nicht mehr im Line-up",
                        message = "Dieser Act ist im aktuellen Programm nicht mehr enthalten.",
                        icon = Icons.Rounded.Mic,
                    )
                }
                // Leaving the lambda here keeps the LazyColumn from being emitted when
                // performances is empty.
                return@FestivalBackground
            }
            // The inner padding from the Scaffold keeps the list below the top bar. Each section
            // is its own item, spaced 20dp apart.
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(inner),
                contentPadding = PaddingValues(horizontal = listHorizontalPadding(), vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                item {
                    // The 240dp hero box is clipped to rounded corners, so both the image and the
                    // gradient drawn over it follow the same shape.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(240.dp)
                            .clip(RoundedCornerShape(24.dp)),
                    ) {
                        ArtistImage(url = group.imageUrl, modifier = Modifier.fillMaxSize())
                        // The overlay darkens from transparent at the top, through 15% black, to
                        // 85% black at the bottom, where the white artist name and the genre pills
                        // sit.
                        Box(
                            Modifier
                                .fillMaxSize()
                                .background(
                                    Brush.verticalGradient(
                                        listOf(
                                            Color.Transparent, Color.Black.copy(alpha = 0.15f),
                                            Color.Black.copy(alpha = 0.85f),
                                        )
                                    )
                                )
                        )
                        Column(Modifier.align(Alignment.BottomStart).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(
                                group.artist,
                                style = displayStyle(34),
                                color = Color.White,
                            )
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // One filled pill per genre. Its colour comes from
                                // OFTheme.genreColor, which also receives the store's
                                // genreColorOverrides.
                                group.genres.forEach { genre ->
                                    TagPill(
                                        text = genre,
                                        color = OFTheme.genreColor(genre, store.genreColorOverrides),
                                        filled = true,
                                    )
                                }
                            }
                        }
                    }
                }

                item {
                    OFCard {
                        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                            // A divider is drawn only before entries after the first, so three
                            // performances get two dividers between them and none at the edges.
                            group.sorted.forEachIndexed { index, performance ->
                                if (index > 0) HorizontalDivider()
                                PerformanceRows(performance)
                            }
                        }
                    }
                }

                // The links card is left out entirely when the artist has no links. Its row
                // scrolls sideways, so any number of buttons fits on narrow screens.
                if (group.links.isNotEmpty()) {
                    // Links to the artist's website / Bandcamp / streaming / social
                    item {
                        OFCard {
                            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                                Text("Links", style = MaterialTheme.typography.titleMedium)
                                Row(
                                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                                ) {
                                    group.links.forEach { ArtistLinkButton(it) }
                                }
                            }
                        }
                    }
                }

                item {
                    OFCard {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("Über den Auftritt", style = MaterialTheme.typography.titleMedium)
                            // The info text is shown exactly as the group provides it, with no
                            // trimming or fallback.
                            Text(
                                group.info,
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }

                item {
                    // This trailing space comes on top of the 20dp item spacing, so the last card
                    // ends further from the bottom edge.
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }
}

/** Syncs the calendar-ready performances with the system calendar and reports the matching notice. */
private fun syncCalendar(
    group: ArtistGroup,
    context: Context,
    store: FestivalStore,
    onResult: (Pair<String, String>?) -> Unit,
) {
    // Telemetry: calendar sync attempt from the detail screen.
    Telemetry.count("act.calendar")
    // Only entries with isCalendarReady are sent to the calendar. Everything else is counted as
    // skipped, so 3 performances with 2 ready give notReady = 1, and the summary then reports one
    // skipped performance.
    val planned = group.sorted.filter { it.isCalendarReady }
    val notReady = group.sorted.size - planned.size
    // With no ready entry, CalendarService.sync is never called and the user is told the
    // performance cannot be planned yet.
    if (planned.isEmpty()) {
        onResult(
            "Noch nicht planbar" to
                "Für ${group.artist} stehen Tag, Uhrzeit und Bühne noch nicht fest. " +
                    "Sobald der Auftritt final ist, kannst du ihn in den Kalender übernehmen."
        )
        return
    }
    // The sync runs synchronously inside this function, which is called from the calendar button's
    // click handler or from the permission callback.
    val result = CalendarService.sync(context, planned, store.stages)
    // Done becomes a summary built from its counts plus the skipped count. Denied gets its own
    // notice even though the caller checked permission first. Error shows the service's own
    // message text.
    onResult(
        when (result) {
            is CalendarService.Result.Done ->
                calendarSummary(result.added, result.updated, result.unchanged, notReady)
            is CalendarService.Result.Denied ->
                "Kein Kalenderzugriff" to "Erlaube den Zugriff auf den Kalender, um Auftritte zu übernehmen."
            is CalendarService.Result.Error ->
                "Hat nicht geklappt" to result.message
        }
    )
}

/**
 * Stage, day and time range of one performance. Missing day or stage get a "folgt" placeholder.
 */
@Composable
private fun PerformanceRows(entry: TimetableEntry) {
    val store = LocalFestivalStore.current
    // A stage that cannot be found yields null, which leads to the "Bühne folgt" text and to the
    // onSurfaceVariant colour for every icon in this block.
    val stage = store.stage(entry.stageId)
    val stageColor = stage?.let { OFTheme.stageColor(it.tint) } ?: MaterialTheme.colorScheme.onSurfaceVariant
    // A null dayId, or an id that matches none of the store's days, gives null here and so the
    // "Tag folgt" placeholder; otherwise the label and the dayMonth text are joined with a space.
    val day = store.days.firstOrNull { it.id == entry.dayId }
    val dayLabelFull = day?.let { "${it.label} ${it.dayMonth}" } ?: "Tag folgt"
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // The stage colour tints all three icons, so each performance's rows match its stage.
        InfoRow(Icons.Rounded.Mic, "Bühne", stage?.name ?: "Bühne folgt", stageColor)
        // Day with date, so a weekday never appears without e.g. "08.05.".
        InfoRow(
            icon = Icons.Rounded.CalendarMonth,
            title = "Tag",
            value = dayLabelFull,
            tint = stageColor,
        )
        // Time as a time range.
        InfoRow(
            icon = Icons.Rounded.Schedule,
            title = "Uhrzeit",
            value = entry.timeRange,
            tint = stageColor,
        )
    }
}

/**
 * Lays out icon, title and value in one row; the weighted spacer takes all the remaining width,
 * which pushes the end-aligned value to the right edge.
 */
@Composable
private fun InfoRow(icon: ImageVector, title: String, value: String, tint: Color) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(22.dp))
        Text(title, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.weight(1f))
        Text(value, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.End)
    }
}

/** One of the artist's external links as a circular button with symbol + label. */
@Composable
private fun ArtistLinkButton(link: ArtistLink) {
    // A label that is null or empty falls back to a name chosen by link kind; any kind not listed
    // gets "Link", and "twitter" is shown as "X".
    val context = LocalContext.current
    // Fallback label by link kind when no label is set
    val label = link.label?.takeIf { it.isNotEmpty() } ?: when (link.kind) {
        "spotify" -> "Spotify"
        "bandcamp" -> "Bandcamp"
        "youtube" -> "YouTube"
        "instagram" -> "Instagram"
        "facebook" -> "Facebook"
        "twitter" -> "X"
        "soundcloud" -> "SoundCloud"
        "tiktok" -> "TikTok"
        "website" -> "Website"
        else -> "Link"
    }
    // The symbol name is looked up through SymbolMap.icon. "spotify" and "tiktok" share the same
    // symbol, and unknown kinds use "link".
    val symbol = when (link.kind) {
        "spotify" -> "music.note"
        "bandcamp" -> "opticaldisc"
        "youtube" -> "play.rectangle"
        "instagram" -> "camera"
        "facebook" -> "person.2"
        "twitter" -> "at"
        "soundcloud" -> "waveform"
        "tiktok" -> "music.note"
        "website" -> "globe"
        else -> "link"
    }
    val url = link.url
    // The whole column, both the circle and the label, is the click target, and clicking opens the
    // link's url with openUrl.
    Column(
        modifier = Modifier.clickable { openUrl(context, url) },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background(OFTheme.brandRed),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no content description, so the text label below carries the meaning.
            Icon(SymbolMap.icon(symbol), contentDescription = null, modifier = Modifier.size(26.dp), tint = Color.White)
        }
        Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Turns the sync counts into a dialog title and a message with one line per non-zero count, each
 * worded in the singular for exactly 1 and in the plural otherwise.
 */
private fun calendarSummary(added: Int, updated: Int, unchanged: Int, missingData: Int): Pair<String, String> {
    val lines = buildList {
        if (added > 0) add(
            if (added == 1) "1 Termin hinzugefügt – Erinnerung 30 Minuten vorher."
            else "$added Termine hinzugefügt – Erinnerung 30 Minuten vorher."
        )
        if (updated > 0) add(
            if (updated == 1) "1 Termin an die neuen Daten angepasst."
            else "$updated Termine an die neuen Daten angepasst."
        )
        if (unchanged > 0) add(
            if (unchanged == 1) "1 Termin war bereits eingetragen."
            else "$unchanged Termine waren bereits eingetragen."
        )
        // This count comes from entries that syncCalendar filtered out before syncing, not from
        // the calendar service.
        if (missingData > 0) add(
            if (missingData == 1) "1 weiterer Auftritt wurde übersprungen – dort fehlen noch Uhrzeit oder Bühne."
            else "$missingData weitere Auftritte wurden übersprungen – dort fehlen noch Uhrzeit oder Bühne."
        )
    }
    // The title follows a fixed priority: any added entry wins, then any updated one; otherwise,
    // including when only unchanged or skipped counts are non-zero, it reads "Schon im Kalender".
    // For example, added 0, updated 2, unchanged 1 and missingData 1 give "Kalender aktualisiert"
    // with three lines.
    val title = when {
        added > 0 -> "Im Kalender"
        updated > 0 -> "Kalender aktualisiert"
        else -> "Schon im Kalender"
    }
    // The lines keep the order added, updated, unchanged, skipped and are joined with newlines
    // into a single message string.
    return title to lines.joinToString("\n")
}
