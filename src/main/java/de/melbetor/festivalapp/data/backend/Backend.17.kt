package de.melbetor.festivalapp.data.backend

import kotlinx.serialization.Serializable

object Backend {
    /**
     * Decoding fails unless id is present; other omitted fields take their defaults, so important
     * reads false.
     */
    @Serializable
    data class NotificationDto(
        private val id: String,
        val title: String? = null,
        val description: String? = null,
        val createdAt: Long? = null,
        val validUntil: Long? = null,
        val pushData: PushDataDto? = null,
        val important: Boolean = false,
    ) {
        @Serializable
        data class PushDataDto(
            val deeplink: String? = null,
            val link: LinkDto? = null,
        ) {
            /**
             * A link without type fails to decode.
             */
            @Serializable
            data class LinkDto(
                val type: String,
                val id: String? = null,
                val artistId: String? = null,
            )
        }
    }

}
