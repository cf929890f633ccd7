package de.melbetor.festivalapp.ui.map

import de.melbetor.festivalapp.data.model.PlaceCategoryGroup

/** Callback für eine Gruppenauswahl in der Suche. */
internal class MapSearchGroupAction(
    private val onGroup: (PlaceCategoryGroup) -> Unit,
    private val group: PlaceCategoryGroup,
) : () -> Unit {
    /**
     * Forwards the group bound at construction; the action itself takes no arguments.
     */
    override fun invoke() {
        onGroup(group)
    }
}
