package de.melbetor.festivalapp.ui.map.vector

/**
 * Immutable list of 3D objects for one venue.
 *
 * @property objects the objects to draw
 * @property palette colors used by the objects
 * @property triangleCount total indexed triangle count
 */
class VenueObjectScene(
    val objects: List<VenueRenderObject> = emptyList(),
    val palette: IntArray = IntArray(0),
    val triangleCount: Int = 0,
) {
    /**
     * Empty means no objects; triangleCount and palette are not consulted.
     */
    val isEmpty: Boolean get() = objects.isEmpty()
}
