package de.melbetor.festivalapp.data.backend

import de.melbetor.festivalapp.data.model.MapObjectMesh
import kotlinx.serialization.Serializable

object Backend {

    /**
     * Defaults let payloads without these fields still decode, giving an empty mesh with aspect
     * 1.0.
     */
    @Serializable
    data class MeshDto(
        val positions: List<Double> = emptyList(),
        val indices: List<Int> = emptyList(),
        val aspect: Double = 1.0,
    ) {
        /**
         * Getter runs on every read, so each access builds a new MapObjectMesh.
         */
        val asModel: MapObjectMesh
            get() = MapObjectMesh(positions, indices, aspect)
    }

    // --- News ---------------------------------------------------------------------------------

    @Serializable
    data class NewsContent(
        val version: Int = 0,
        val items: List<NewsDto> = emptyList(),
    )

}
