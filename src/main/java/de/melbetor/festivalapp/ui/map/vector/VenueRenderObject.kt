package de.melbetor.festivalapp.ui.map.vector

/**
 * A compiled 3D object placed in the venue, with its transform and mesh.
 *
 * @property positions `[x, y, z]` vertex triples.
 * @property indices triangle vertex indices.
 * @property horizontalRadius horizontal extent of the object around its origin.
 * @property faceColor colors of the object's faces.
 */
class VenueRenderObject(
    val x: Double,
    val y: Double,
    val scale: Double,
    val cosRotation: Double,
    val sinRotation: Double,
    val elevation: Double,
    val positions: DoubleArray,
    val indices: IntArray,
    val horizontalRadius: Double,
    val bottom: Double,
    val top: Double,
    val faceColor: IntArray,
)
