/*
 * Draws one map area as a search result row followed by a divider, taking the area by index from
 * the list passed in. The area's type supplies the row's color, symbol and detail title, and the
 * area label becomes the row name. Tapping the action hands the area to onArea through
 * MapSearchAreaAction.
 */
package de.melbetor.festivalapp.ui.map

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

import de.melbetor.festivalapp.data.model.MapArea
import de.melbetor.festivalapp.ui.theme.ofColor

/** Suchergebniszeile für eine Fläche, gefolgt von einem Trenner. */
class MapSearchAreaRow(
    private val items: List<MapArea>,
    private val onArea: (MapArea) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws, so the list's item count must match this list.
        val area = items[index]
        SearchRow(
            color = ofColor(area.type.colorHex), symbol = area.type.symbol, name = area.label,
            detail = "Fläche · ${area.type.title}",
            actionIcon = Icons.Rounded.Map, onAction = MapSearchAreaAction(onArea, area),
        )
        HorizontalDivider()
    }
}
