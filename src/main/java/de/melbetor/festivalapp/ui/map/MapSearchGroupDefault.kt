/*
 * Shared content-type function that returns null for every place category group, whatever its
 * fields.
 */
package de.melbetor.festivalapp.ui.map

import de.melbetor.festivalapp.data.model.PlaceCategoryGroup

/** Standard-Inhaltstyp für Gruppeneinträge: keiner. */
object MapSearchGroupDefault : (PlaceCategoryGroup) -> Any? {
    override fun invoke(item: PlaceCategoryGroup): Any? = null
}
