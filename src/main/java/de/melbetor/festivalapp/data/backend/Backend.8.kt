package de.melbetor.festivalapp.data.backend

import kotlinx.serialization.Serializable

object Backend {

    @Serializable
    data class LatLonDto(val lat: Double, val lon: Double)

    @Serializable
    data class Manifest(
        val version: Int,
        val sections: Sections,
        val poll: Poll? = null,
    ) {
        /**
         * Fields absent from the payload fall back to after 60.0 and jitter 20.0.
         */
        @Serializable
        data class Poll(val after: Double = 60.0, val jitter: Double = 20.0)
    }

}
