package de.melbetor.festivalapp.ui.lineup

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.melbetor.festivalapp.data.model.Stage
import de.melbetor.festivalapp.data.model.TimetableEntry

// A stage's timetable entries grouped into lanes; the row height grows with
// the lane count, which is at least one.
internal data class StageLanes(
    val stage: Stage,
    val lanes: List<List<TimetableEntry>>,
) {
    /**
     * An empty lanes list still counts as one lane, so the row never collapses.
     */
    val laneCount: Int
        get() = lanes.size.coerceAtLeast(1)
    /**
     * Three lanes give three times RowHeight in dp; no lanes give one RowHeight.
     */
    val height: Dp
        get() = RowHeight * laneCount
}
