/*
 * Shared content-type function that returns null for every map area, whatever its fields.
 */
package de.melbetor.festivalapp.ui.map

import de.melbetor.festivalapp.data.model.MapArea

/** Standard-Inhaltstyp für Flächeneinträge: keiner. */
object MapSearchAreaDefault : (MapArea) -> Any? {
    override fun invoke(item: MapArea): Any? = null
}
