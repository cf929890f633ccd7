package de.melbetor.festivalapp.data.backend

import kotlinx.serialization.Serializable

/**
 * Holds the Manifest class and its nested Sections class, which describe the sections of the
 * festival manifest.
 */
object Backend {

    @Serializable
    class Manifest(private val sections: Sections) {
        /**
         * Every field has a default, so keys missing from the serialized input decode as 0 or null
         * instead of failing.
         */
        @Serializable
        data class Sections(
            val map: Int = 0,
            val program: Int = 0,

            val faq: Int = 0,
            val news: Int = 0,

            val settings: Int = 0,

            val notifications: Int = 0,

            val plan: String? = null
        )
    }

}
