package de.melbetor.festivalapp.ui.map.vector

import de.melbetor.festivalapp.data.model.MapObject

/** Memoizes the render-data derivation across frames while the venue objects themselves stay unchanged. */
internal class VenueObjectCache {
    private var source: List<MapObject>? = null
    private var scene = VenueObjectScene()

    fun scene(objects: List<MapObject>): VenueObjectScene {
        // List equality compares elements, so an equal new list reuses the scene. The first call
        // always builds.
        if (source != objects) {
            source = objects
            scene = venueRenderObjects(objects)
        }
        return scene
    }
}
