package de.melbetor.festivalapp.data.backend

import de.melbetor.festivalapp.data.model.AreaType
import de.melbetor.festivalapp.data.model.LatLon
import de.melbetor.festivalapp.data.model.MapArea
import kotlinx.serialization.Serializable

object Backend {
    /**
     * The null defaults let payloads that lack info or openingHours still decode.
     */
    @Serializable
    data class MapAreaDto(
        val id: String,
        val label: String,
        val type: String,
        val points: List<LatLonDto>,
        val info: String? = null,
        val openingHours: List<OpeningHoursDto>? = null,
    ) {
        /**
         * Built anew on every access; a null openingHours stays null rather than becoming an empty
         * list.
         */
        val asModel: MapArea
            get() = MapArea(
                id = id,
                label = label,
                type = AreaType.from(type),
                points = points.map { LatLon(it.lat, it.lon) },
                info = info,
                openingHours = openingHours?.map { it.asModel },
            )
    }

}
