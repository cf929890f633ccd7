/*
 * Builds the start tab as one scrolling LazyColumn whose sections all read the festival store from
 * LocalFestivalStore. A clock value refreshed every second picks the opening section: a countdown
 * card before the target instant, and the acts playing now from then on. News (at most three cards
 * plus an inbox bell), a preview of up to five favourite acts and a feedback link follow.
 * Navigation is left to the caller through callbacks. ActRow draws one timetable entry as a
 * tappable card and is public, so other screens can reuse it.
 */
package de.melbetor.festivalapp.ui.home

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Place
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.melbetor.festivalapp.data.model.Festival
import de.melbetor.festivalapp.data.model.TimetableEntry
import de.melbetor.festivalapp.ui.LocalFestivalStore
import de.melbetor.festivalapp.ui.components.ArtistImage
import de.melbetor.festivalapp.ui.components.ArtistImageSize
import de.melbetor.festivalapp.ui.components.FestivalBackground
import de.melbetor.festivalapp.ui.components.FlipClockCountdown
import de.melbetor.festivalapp.ui.components.MoreLinkLabel
import de.melbetor.festivalapp.ui.components.OFCard
import de.melbetor.festivalapp.ui.components.MelbeTorMark
import de.melbetor.festivalapp.ui.components.SectionTitle
import de.melbetor.festivalapp.ui.components.listHorizontalPadding
import de.melbetor.festivalapp.ui.inbox.InboxBellButton
import de.melbetor.festivalapp.ui.theme.OFTheme
import de.melbetor.festivalapp.ui.theme.displayStyle
import de.melbetor.festivalapp.util.DebugClock
import de.melbetor.festivalapp.util.openUrl
import java.time.Instant
import java.time.LocalDate
import java.time.ZonedDateTime
import kotlinx.coroutines.delay

private const val FEEDBACK_URL = "https://www.festival.example/feedback"

/**
 * onOpenNews receives a news item id, while onOpenAct receives the entry's artistId, not the
 * timetable entry id. The other callbacks take no arguments.
 */
@Composable
fun HomeScreen(
    onOpenNews: (String) -> Unit,
    onOpenAllNews: () -> Unit,
    onOpenAct: (String) -> Unit,
    onOpenInbox: () -> Unit,
    onOpenMyPlan: () -> Unit,
) {
    val store = LocalFestivalStore.current
    // Kept in Compose state so each write recomposes the screen, which re-evaluates the countdown
    // check and the live list. The first value is read when the screen first composes.
    var now by remember { mutableStateOf(DebugClock.now()) }
    // Refresh the current time once per second so countdown and live list stay up to date.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the loop starts once each time the screen enters composition. It is
        // cancelled when the screen leaves, because its coroutine belongs to the composition.
        while (true) {
            now = DebugClock.now()
            // delay suspends rather than blocks, and it is also the point where cancellation ends
            // the endless loop.
            delay(1000)
        }
    }

    FestivalBackground {
        LazyColumn(
            modifier = Modifier.fillMaxSize().statusBarsPadding(),
            contentPadding = PaddingValues(horizontal = listHorizontalPadding(), vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            item { Header() }

            // Configured target, else start of the first festival day, else a fixed fallback date.
            val countdownTarget = store.festivalCountdownTarget
                ?: store.days.firstOrNull()?.date
                    ?.let { ZonedDateTime.ofInstant(it, Festival.zone) }?.toLocalDate()
                    ?.atStartOfDay(Festival.zone)?.toInstant()
                ?: LocalDate.of(2026, 8, 5).atStartOfDay(Festival.zone).toInstant()
            // The target is recomputed whenever the list content re-runs. Reaching the exact
            // target instant already counts as not before, so the live section takes over at that
            // moment. With a target of midnight in Festival.zone, the countdown still shows at
            // 23:59:59 the evening before.
            if (now.isBefore(countdownTarget)) {
                item { OFCard { FlipClockCountdown(target = countdownTarget) } }
            } else {
                // Which entries count as live for the current instant is decided entirely by
                // store.liveEntries. Passing the per-second now lets acts appear and drop off
                // without any other trigger.
                val live = store.liveEntries(now)
                item {
                    // A null subtitle on an empty list avoids showing "0 auf der Bühne" next to
                    // the empty card.
                    SectionTitle(
                        title = "Jetzt live",
                        subtitle = if (live.isEmpty()) null else "${live.size} auf der Bühne",
                    )
                }
                if (live.isEmpty()) {
                    item { EmptyLiveCard() }
                } else {
                    // The "live-" prefix keeps these keys apart from the favourite rows below,
                    // which use the bare entry.id. An act that is both live and favourited would
                    // otherwise produce a duplicate key, and LazyColumn throws on duplicate keys.
                    itemsIndexed(
                        items = live,
                        key = { _, entry -> "live-${entry.id}" },
                    ) { _, entry -> ActRow(entry) { onOpenAct(entry.artistId) } }
                }
            }

            item {
                SectionTitle(
                    "News",
                    action = {
                        InboxBellButton(
                            unreadCount = store.unreadInboxCount,
                            onClick = onOpenInbox,
                        )
                    },
                )
            }
            if (store.news.isEmpty()) {
                item { EmptyNewsCard() }
            } else {
                // Keys are the news ids, so they must be unique within the news list.
                itemsIndexed(store.news.take(3), key = { _, item -> item.id }) { _, item ->
                    NewsCard(
                        item = item,
                        isUnread = store.isNewsItemUnread(item),
                    ) { onOpenNews(item.id) }
                }
                // For example, four news items give three cards plus this link, while exactly
                // three items give no link.
                if (store.news.size > 3) {
                    item { MoreLinkLabel("Alle News", onClick = onOpenAllNews) }
                }
            }

            // Unlike news, an empty favourites list hides the whole section, title included.
            val favorites = store.favoriteEntries()
            if (favorites.isNotEmpty()) {
                item { SectionTitle("Dein Plan", "${favorites.size} gemerkte Auftritte") }
                val favoritePreview = favorites.take(5)
                itemsIndexed(
                    favoritePreview,
                    key = { _, entry -> entry.id },
                ) { _, entry -> ActRow(entry) { onOpenAct(entry.artistId) } }
                // For example, seven favourites show "7 gemerkte Auftritte" in the title, five
                // rows below it, and this link to the full plan.
                if (favorites.size > 5) {
                    item { MoreLinkLabel("Alle anzeigen", onClick = onOpenMyPlan) }
                }
            }

            // Always the final item, whatever the sections above contain.
            item { FeedbackLink() }
        }
    }
}

@Composable
internal fun Header() {
    val store = LocalFestivalStore.current
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MelbeTorMark(96.dp)
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                "FESTIVAL ${store.festivalYear}",
                color = OFTheme.accent,
                style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
                letterSpacing = 2.5.sp,
            )
            Text("OPEN FLAIR", style = displayStyle(34))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.CalendarMonth, contentDescription = null, modifier = Modifier.size(16.dp), tint = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant)
                Text(store.festivalDates, color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant, style = androidx.compose.material3.MaterialTheme.typography.bodyMedium)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.Place, contentDescription = null, modifier = Modifier.size(16.dp), tint = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant)
                Text(store.festivalLocation, color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant, style = androidx.compose.material3.MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/** Link at the end of the start tab that opens the feedback form in the browser. */
@Composable
private fun FeedbackLink() {
    // The context is captured during composition and used later by the click lambda, because
    // openUrl needs it to launch the browser.
    val context = LocalContext.current
    MoreLinkLabel(
        "Feedback zur App",
        icon = Icons.AutoMirrored.Rounded.OpenInNew,
        onClick = { openUrl(context, FEEDBACK_URL) },
    )
}

@Composable
fun ActRow(entry: TimetableEntry, onClick: () -> Unit) {
    val store = LocalFestivalStore.current
    val stage = store.stage(entry.stageId)
    // An entry whose stageId has no matching stage falls back to the theme's onSurfaceVariant
    // colour, both for the card accent and for the image border.
    val tint = stage?.let { OFTheme.stageColor(it.tint) } ?: androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant
    // Matched by id among the store's days. With no match, day stays null and the text below falls
    // back.
    val day = store.days.firstOrNull { it.id == entry.dayId }
    OFCard(accent = tint, onClick = onClick) {
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            ArtistImage(
                url = entry.imageUrl,
                modifier = Modifier.size(48.dp).clip(RoundedCornerShape(12.dp)).border(1.5.dp, tint.copy(alpha = 0.6f), RoundedCornerShape(12.dp)),
                size = ArtistImageSize.THUMBNAIL,
            )
            // Weight 1f gives this column all the width left over, which keeps the star and arrow
            // pinned to the end of the row.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(entry.artist, style = androidx.compose.material3.MaterialTheme.typography.titleMedium, maxLines = 1)
                // Reads as stage short name, weekday and time range. With no stage and no day
                // found, it reads "— · Tag folgt" followed by the time range.
                Text(
                    text = "${stage?.shortName ?: "—"} · ${day?.weekdayShort ?: "Tag folgt"} ${entry.timeRange}",
                    color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                )
            }
            // The star appears only for entries the store reports as favourites, both in the live
            // list and in the plan preview.
            if (store.isFavorite(entry)) {
                Icon(Icons.Rounded.Star, contentDescription = null, modifier = Modifier.size(20.dp), tint = OFTheme.accent)
            }
            Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null, tint = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
