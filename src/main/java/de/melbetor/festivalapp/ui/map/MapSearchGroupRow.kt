/*
 * Draws one place category group as a search result row followed by a divider, picking the group
 * by index from items. The group's own color, symbol and name fill the row. Tapping the filter
 * action passes the group to onGroup through MapSearchGroupAction.
 */
package de.melbetor.festivalapp.ui.map

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FilterAlt
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

import de.melbetor.festivalapp.data.FestivalStore
import de.melbetor.festivalapp.data.model.PlaceCategoryGroup
import de.melbetor.festivalapp.ui.theme.ofColor

/** Suchergebniszeile für eine Gruppe, gefolgt von einem Trenner. */
class MapSearchGroupRow(
    private val items: List<PlaceCategoryGroup>,
    private val onGroup: (PlaceCategoryGroup) -> Unit,
    private val store: FestivalStore,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val group = items[index]
        // The detail counts the group's places through pointCountGroup with the store. The count
        // is not remembered, so it runs again on every recomposition. For example, a group with 12
        // places reads "Gruppe · 12 Orte".
        SearchRow(
            color = ofColor(group.colorHex), symbol = group.symbol, name = group.name,
            detail = "Gruppe · ${pointCountGroup(store, group.id)} Orte",
            actionIcon = Icons.Rounded.FilterAlt, onAction = MapSearchGroupAction(onGroup, group),
        )
        HorizontalDivider()
    }
}
