package de.melbetor.festivalapp.data.backend

import de.melbetor.festivalapp.data.model.Sponsor
import de.melbetor.festivalapp.data.model.Stage
import kotlinx.serialization.Serializable

/**
 * Serializable data objects of the backend. Media fields are resolved through
 * [BackendConfig.mediaUrl] when a DTO is mapped to its shared model.
 */
object Backend {

    @Serializable data class ArtistLinkDto(val label: String, val url: String, val iconUrl: String? = null)

    /**
     * Defaults let JSON omit both images and keepsOriginalColor, which then reads false.
     */
    @Serializable data class SponsorDto(
        val id: String,
        val name: String,
        val url: String,
        val imageUrlLight: String? = null,
        val imageUrlDark: String? = null,
        val keepsOriginalColor: Boolean = false,
    ) {
        /**
         * A getter, so each read builds a new Sponsor; both image fields go through
         * BackendConfig.mediaUrl even when null.
         */
        val asModel: Sponsor get() = Sponsor(id, name, url,
            imageUrlLight = BackendConfig.mediaUrl(imageUrlLight),
            imageUrlDark = BackendConfig.mediaUrl(imageUrlDark),
            keepsOriginalColor = keepsOriginalColor)
    }

    @Serializable data class StageDto(val id: String, val name: String, val shortName: String, val subtitle: String, val tint: String) {
        val asModel: Stage get() = Stage(id, name, shortName, subtitle, tint)
    }

    /**
     * No field has a default, so JSON lacking any of them fails to decode. A plain class has no
     * value equality.
     */
    @Serializable class TimetableDto(
        val id: String, val artist: String, val artistId: String,
        val stageId: String, val dayId: String, val start: String, val end: String,
        val genres: List<String>, val imageUrl: String,
        val info: String, val links: List<ArtistLinkDto>, val highlight: Boolean,
    )

}
