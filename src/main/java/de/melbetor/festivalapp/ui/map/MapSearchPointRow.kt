/*
 * Draws one map point as a search result row followed by a divider. The store resolves the point
 * into a color, symbol, title and optional group name, supplies the point's display name and
 * reports whether it is a favorite place. Tapping the arrow action passes the point to onPoint
 * through MapSearchPointAction.
 */
package de.melbetor.festivalapp.ui.map

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

import de.melbetor.festivalapp.data.FestivalStore
import de.melbetor.festivalapp.data.model.MapPoint
import de.melbetor.festivalapp.ui.theme.ofColor

/** Suchergebniszeile für einen Ort, gefolgt von einem Trenner. */
class MapSearchPointRow(
    private val items: List<MapPoint>,
    private val store: FestivalStore,
    private val onPoint: (MapPoint) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val point = items[index]
        val resolved = store.resolved(point)
        val group = resolved.groupName
        // If the resolved group name is present, the detail joins it and the title, for example
        // "Essen · Imbiss". If it is null, only the title is shown.
        SearchRow(
            color = ofColor(resolved.colorHex), symbol = resolved.symbol,
            name = store.displayName(point),
            detail = if (group != null) "$group · ${resolved.title}" else resolved.title,
            actionIcon = Icons.AutoMirrored.Rounded.ArrowForward,
            favorite = store.isFavoritePlace(point.id),
            onAction = MapSearchPointAction(onPoint, point),
        )
        HorizontalDivider()
    }
}
