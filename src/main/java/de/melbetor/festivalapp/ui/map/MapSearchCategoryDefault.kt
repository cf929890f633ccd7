/*
 * Shared content-type function that returns null for every place category, whatever its fields.
 */
package de.melbetor.festivalapp.ui.map

import de.melbetor.festivalapp.data.model.PlaceCategory

/** Standard-Inhaltstyp für Kategorieeinträge: keiner. */
object MapSearchCategoryDefault : (PlaceCategory) -> Any? {
    override fun invoke(item: PlaceCategory): Any? = null
}
