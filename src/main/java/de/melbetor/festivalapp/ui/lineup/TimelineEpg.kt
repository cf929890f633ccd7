/*
 * Draws one festival day as a scrollable timeline with one block per stage and the hours running
 * horizontally. The code reads the day's entries from the store and widens their time span to
 * whole hours. It then packs each stage's acts into lanes that do not overlap, using the end of
 * each drawn block. Every block, hour mark and the current-time marker is placed by an absolute x
 * offset from xOffset, which rests on the same HourWidth that packing uses, so packing and drawing
 * agree. A one-minute ticker moves the marker, and a keyed effect centres the view on the current
 * time once the viewport width is known.
 */
package de.melbetor.festivalapp.ui.lineup

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarViewDay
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
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.melbetor.festivalapp.data.model.Festival
import de.melbetor.festivalapp.data.model.Stage
import de.melbetor.festivalapp.data.model.TimetableEntry
import de.melbetor.festivalapp.ui.LocalFestivalStore
import de.melbetor.festivalapp.ui.components.EmptyState
import de.melbetor.festivalapp.ui.theme.OFTheme
import de.melbetor.festivalapp.util.DebugClock
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

// --- Geometrie --------------------------------------------------------------

private val HourWidth = 92.dp      // horizontaler Zeitmassstab
/**
 * Each block is RowHeight minus 8 dp high and sits 4 dp below the top of its lane, which leaves a
 * 4 dp margin above and below it.
 */
internal val RowHeight = 72.dp     // Höhe einer Lane
/**
 * Used as the spacing in both the label column and the timeline column, and added once per stage
 * in totalHeight, so the two columns and the now line stay vertically aligned.
 */
private val RowGap = 8.dp          // Abstand zwischen den Bühnen-Blöcken
/**
 * The label column reserves a spacer of this same height, so each stage label lines up with its
 * stage block.
 */
private val AxisHeight = 26.dp     // Uhrzeit-Achse oben
private val LabelWidth = 92.dp     // linke Beschriftungsspalte
/**
 * Also the width used when an entry lacks a start or an end.
 */
private val MinBlockWidth = 44.dp  // Mindest-Breite eines Auftritts

// packLanes baut die vollere StageLanes (StageLanes.kt), deren Zeile nie unter eine Lane fällt.
/** Bühnengruppe: ihre überlappungsfreien Lagen plus daraus abgeleitete Höhe. */
private class EpgStageLanes(
    val stage: Stage,
    val lanes: List<List<TimetableEntry>>,
) {
    /** Höhe des Bühnen-Blocks: alle Lanes liegen untereinander. */
    val height get() = (RowHeight + 8.dp) * lanes.size - 8.dp
}

// --- Lanes packen -----------------------------------------------------------

/**
 * Verteilt einen Bühnen-Tag überlappungsfrei auf Lanes (greedy): Ein Block
 * landet in der ersten Lane, deren letzter Block vor seinem Beginn endet,
 * sonst in einer neuen. So liegen überlappende Auftritte untereinander.
 */
private fun packLanes(
    stage: Stage,
    acts: List<TimetableEntry>,
    blockEnd: (TimetableEntry) -> Instant,
): StageLanes {
    // lanes and laneEnds are parallel lists: index i holds a lane's acts and the instant at which
    // its last drawn block ends.
    val lanes = mutableListOf<MutableList<TimetableEntry>>()
    val laneEnds = mutableListOf<Instant>()
    // Sorting by start is what makes the greedy first-fit work; entries with a null start are
    // skipped on the next line and never reach a lane.
    for (act in acts.sortedBy { it.start }) {
        val actStart = act.start ?: continue
        var placed = false
        for (i in laneEnds.indices) {
            // A lane fits when its end is not after the act's start, so an act starting exactly
            // when the previous block ends shares the lane: a lane ending 20:00 takes a 20:00 act,
            // while a 19:30 act goes on to later lanes or opens a new one.
            if (!laneEnds[i].isAfter(actStart)) {
                lanes[i] += act
                // Uses the drawn end from blockEnd rather than entry.end, so a short act stretched
                // to the minimum width still blocks its lane for the width it is drawn.
                laneEnds[i] = blockEnd(act)
                placed = true
                break
            }
        }
        // New lanes are appended, so lane index follows creation order and the earliest lanes fill
        // first.
        if (!placed) {
            lanes += mutableListOf(act)
            laneEnds += blockEnd(act)
        }
    }
    return StageLanes(stage, lanes)
}

// --- Timeline ---------------------------------------------------------------

/**
 * Zeitleiste (EPG): eine Zeile pro Bühne, Stunden-Massstab horizontal,
 * Auftritte als Blöcke (Bühnenfarbe mit 32 % Füllung + 70 % Rand) —
 * gleichzeitige Auftritte liegen durch das Lane-Packing untereinander.
 * „Jetzt"-Linie in Akzentfarbe. Tippen öffnet den Auftritt; Genre-Filter und
 * Nur-Favoriten-Filter dimmen Nicht-Treffer-Blöcke (alpha 0.28, bleiben tippbar).
 */
@Composable
fun TimelineEpg(
    dayId: String,
    highlightGenre: String?,
    highlightFavorites: Boolean = false,
    onOpenAct: (String) -> Unit,
) {
    val store = LocalFestivalStore.current
    val entries = store.timelineEntries(dayId)
    val stages = store.stagesWithActs(dayId)

    // Drives only the now marker; the loop below re-reads the clock every 60 s until the effect
    // leaves composition.
    var now by remember { mutableStateOf(DebugClock.now()) }
    LaunchedEffect(Unit) {
        while (true) { delay(60_000); now = DebugClock.now() }
    }

    if (entries.isEmpty()) {
        EmptyState(
            title = "Kein Zeitplan",
            message = "Für diesen Tag liegen noch keine Spielzeiten vor.",
            icon = Icons.Rounded.CalendarViewDay,
        )
        return
    }

    // If no entry has a start (or, on the next line, an end), the composable returns and draws
    // nothing at all.
    val minStart = entries.mapNotNull { it.start }.minOrNull() ?: return
    val maxEnd = entries.mapNotNull { it.end }.maxOrNull() ?: return
    // Widens the span outward to whole hours: a first start at 14:20 gives 14:00, a last end at
    // 23:10 gives 24:00, and an end of exactly 23:00 stays 23:00.
    val rangeStart = minStart.truncatedTo(ChronoUnit.HOURS)
    val rangeEnd = maxEnd.truncatedTo(ChronoUnit.HOURS)
        .let { if (it < maxEnd) it.plus(1, ChronoUnit.HOURS) else it }

    // Full timeline width, for example 10 hours × 92 dp = 920 dp.
    val rightEdge = xOffset(rangeStart, rangeEnd)

    // Ende des gezeichneten Blocks (inkl. Mindestbreite) für das Lane-Packing.
    fun blockEnd(e: TimetableEntry): Instant {
        val s = e.start ?: return Instant.MIN
        // Converts the drawn width back into seconds. A 30-minute act is 46 − 3 = 43 dp, raised to
        // 44 dp, which is 44/92 × 3600 ≈ 1721 s. A 20-minute act is also 44 dp wide and so blocks
        // its lane for about 28.7 minutes.
        return s.plusSeconds((blockWidth(rangeStart, e) / HourWidth * 3600f).toLong())
    }
    // Only stages from stagesWithActs get a row; an entry whose stageId matches none of them is
    // not drawn.
    val byStage = stages.map { stage ->
        packLanes(stage, entries.filter { it.stageId == stage.id }, ::blockEnd)
    }
    // Hour marks run from rangeStart to rangeEnd inclusive, so 14:00 to 24:00 gives 11 labels and
    // lines.
    val hours = generateSequence(rangeStart) { it.plus(1, ChronoUnit.HOURS) }
        .takeWhile { it <= rangeEnd }.toList()
    // One RowGap per stage matches spacedBy, which puts a gap between the axis and each stage
    // block; the now line uses this height to span everything.
    val totalHeight = AxisHeight + byStage.fold(0.dp) { acc, s -> acc + s.height + RowGap }

    val hScroll = rememberScrollState()
    val density = LocalDensity.current
    // Liegt „jetzt" im Zeitraum, mittig dorthin scrollen, sobald die
    // Viewport-Breite bekannt ist.
    LaunchedEffect(dayId, rangeStart, rangeEnd) {
        // Reads the clock directly instead of the ticking state, so this effect runs once per day
        // or range change and does not re-centre every minute.
        val current = DebugClock.now()
        if (current < rangeStart || current > rangeEnd) return@LaunchedEffect
        // Waits until the horizontal viewport has been measured, because centring needs its width.
        snapshotFlow { hScroll.viewportSize }.first { it > 0 }
        // Scrolls so the current time sits in the middle of the viewport; an early time gives a
        // negative target, which is clamped to 0.
        val target = with(density) { xOffset(rangeStart, current).toPx() } -
            hScroll.viewportSize / 2f
        hScroll.scrollTo(target.toInt().coerceAtLeast(0))
    }

    // The vertical scroll wraps both columns so they scroll together, while only the right part
    // scrolls horizontally.
    Row(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 24.dp),
    ) {
        // Beschriftungsspalte (bleibt beim horizontalen Scrollen stehen).
        Column(Modifier.width(LabelWidth), verticalArrangement = Arrangement.spacedBy(RowGap)) {
            Box(Modifier.height(AxisHeight))
            // Each label takes its stage's full height, so a stage with several lanes gets a
            // taller label.
            byStage.forEach { StageLabel(it.stage, it.height) }
        }

        // A Box lets the now line be drawn over the axis and the stage column.
        Box(Modifier.horizontalScroll(hScroll)) {
            Column(verticalArrangement = Arrangement.spacedBy(RowGap)) {
                // Stunden-Achse
                Box(Modifier.size(rightEdge, AxisHeight)) {
                    // Hour labels sit 2 dp right of their hour line and 4 dp down.
                    hours.forEach { h ->
                        Text(
                            Festival.timeFormatter.format(h),
                            modifier = Modifier
                                .offset(x = xOffset(rangeStart, h) + 2.dp, y = 4.dp),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // Bühnen-Blöcke mit ihren überlappungsfreien Lanes
                byStage.forEach { stageLanes ->
                    val stageColor = OFTheme.stageColor(stageLanes.stage.tint)
                    // Spans the whole range so the hour lines and the tinted background reach the
                    // right edge even where no acts play.
                    Box(Modifier.size(rightEdge, stageLanes.height)) {
                        // Stundenlinien
                        hours.forEach { h ->
                            Box(
                                Modifier
                                    .offset(x = xOffset(rangeStart, h))
                                    .width(1.dp)
                                    .fillMaxHeight()
                                    .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f)),
                            )
                        }
                        // zarter Bühnen-Hintergrund über die ganze Leiste
                        Box(
                            Modifier.size(rightEdge, stageLanes.height).clip(RoundedCornerShape(10.dp))
                                .background(stageColor.copy(alpha = 0.05f)),
                        )
                        stageLanes.lanes.forEachIndexed { laneIdx, lane ->
                            lane.forEach { e ->
                                val start = e.start ?: return@forEach
                                // A null genre matches everything, and the favourites condition
                                // applies only when its flag is set; the two are combined with
                                // AND, and a non-match is only dimmed, so it can still be tapped.
                                val matches = (highlightGenre == null || highlightGenre in e.genres) &&
                                    (!highlightFavorites || store.isFavorite(e))
                                // x comes from the act's start, and y from its lane index times
                                // RowHeight, so overlapping acts stack.
                                ActBlock(
                                    entry = e,
                                    stageColor = stageColor,
                                    dimmed = !matches,
                                    modifier = Modifier
                                        .offset(x = xOffset(rangeStart, start), y = 4.dp + RowHeight * laneIdx)
                                        .size(blockWidth(rangeStart, e), RowHeight - 8.dp),
                                    onClick = { onOpenAct(e.artistId) },
                                )
                            }
                        }
                    }
                }
            }
            // „Jetzt"-Linie: 2 dp Akzent-Strich, 7 dp-Punkt oben.
            if (now in rangeStart..rangeEnd) {
                // Offset by half its 7 dp width so its centre falls exactly on the current time.
                Column(
                    modifier = Modifier
                        .offset(x = xOffset(rangeStart, now) - 3.5.dp)
                        .size(width = 7.dp, height = totalHeight),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(Modifier.size(7.dp).clip(CircleShape).background(OFTheme.accent))
                    // weight(1f) lets the stroke fill the column height left below the dot.
                    Box(Modifier.width(2.dp).weight(1f).background(OFTheme.accent))
                }
            }
        }
    }
}

// --- Zeile (Label) ----------------------------------------------------------

@Composable
private fun StageLabel(stage: Stage, height: Dp = RowHeight) {
    val stageColor = OFTheme.stageColor(stage.tint)
    Column(
        modifier = Modifier.height(height).padding(start = 8.dp, end = 4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Box(Modifier.size(26.dp, 4.dp).clip(RoundedCornerShape(3.dp)).background(stageColor))
        // Up to three lines, so long short names wrap inside the fixed label width.
        Text(stage.shortName, style = MaterialTheme.typography.labelMedium, maxLines = 3)
    }
}

// --- Auftritts-Block --------------------------------------------------------

@Composable
private fun ActBlock(
    entry: TimetableEntry,
    stageColor: Color,
    dimmed: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val store = LocalFestivalStore.current
    // alpha wraps everything, clip comes before background so the fill is rounded, and clickable
    // comes before padding so the padded area is also tappable.
    Box(
        modifier = modifier
            .alpha(if (dimmed) 0.28f else 1f)
            .clip(RoundedCornerShape(10.dp))
            .background(stageColor.copy(alpha = 0.32f))
            .border(1.dp, stageColor.copy(alpha = 0.7f), RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp),
    ) {
        Column {
            Text(
                entry.artist,
                style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold),
                maxLines = 2,
            )
        }
        // The Box stacks its children, so the start time is anchored bottom-left and the name
        // stays at the top.
        entry.start?.let {
            Text(
                Festival.timeFormatter.format(it),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.85f),
                modifier = Modifier.align(Alignment.BottomStart),
            )
        }
        // 10-dp-Stern oben rechts für Favoriten.
        if (store.isFavorite(entry)) {
            Icon(
                Icons.Rounded.Star,
                contentDescription = null,
                modifier = Modifier.size(10.dp).align(Alignment.TopEnd),
                tint = OFTheme.accent,
            )
        }
    }
}

// --- Geometrie-Helfer -------------------------------------------------------

private fun xOffset(from: Instant, to: Instant): Dp {
    // The value is negative when to lies before from.
    val seconds = ChronoUnit.SECONDS.between(from, to)
    // For example, 90 minutes is 5400/3600 = 1.5 hours, which gives 138 dp.
    return HourWidth * (seconds / 3600f)
}

private fun blockWidth(rangeStart: Instant, entry: TimetableEntry): Dp {
    val s = entry.start ?: return MinBlockWidth
    val e = entry.end ?: return MinBlockWidth
    // Subtracting 3 dp leaves a visible gap between back-to-back acts, so a 60-minute act is 89 dp
    // wide; anything under 44 dp is raised to MinBlockWidth.
    return (xOffset(rangeStart, e) - xOffset(rangeStart, s) - 3.dp)
        .coerceAtLeast(MinBlockWidth)
}
