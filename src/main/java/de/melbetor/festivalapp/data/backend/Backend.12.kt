package de.melbetor.festivalapp.data.backend

import de.melbetor.festivalapp.data.model.MapObject
import de.melbetor.festivalapp.data.model.MapObjectKind
import kotlinx.serialization.Serializable

object Backend {

    // Only the low 24 bits of colorHex carry the RGB color.
    @Serializable
    data class MapObjectDto(
        val id: String,
        val label: String,
        val latitude: Double,
        val longitude: Double,
        val width: Double,
        val length: Double,
        val height: Double,
        val rotation: Double,
        val kind: String? = null,
        val modelName: String? = null,
        val colorHex: Long = 0x7B61FFL,
        val elevation: Double = 0.0,
        val hidden: Boolean = false,
        val mesh: MeshDto? = null,
        val areaId: String? = null,
        val pointId: String? = null,
    ) {
        /**
         * Builds a new MapObject on every read. Only the exact string "model" gives the model
         * kind; null or any other value becomes rectangle. The mask drops bits above the RGB part,
         * e.g. 0xFF112233 becomes 0x112233.
         */
        val asModel: MapObject
            get() = MapObject(
                id = id,
                label = label,
                latitude = latitude,
                longitude = longitude,
                width = width,
                length = length,
                height = height,
                rotation = rotation,
                kind = if (kind == "model") MapObjectKind.model else MapObjectKind.rectangle,
                modelName = modelName,
                colorHex = colorHex and 0xFFFFFFL,
                elevation = elevation,
                hidden = hidden,
                mesh = mesh?.asModel,
                areaId = areaId,
                pointId = pointId,
            )
    }
}
