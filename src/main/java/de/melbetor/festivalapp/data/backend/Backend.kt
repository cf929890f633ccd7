/*
 * Defines the serializable shapes the backend sends and maps each one onto an app model through
 * computed properties that build a new object on every read. A Bootstrap payload bundles the
 * manifest fields with the map, program, settings, FAQ, news and notification content, and each
 * content block carries its own version counter. Manifest holds only the section versions, the
 * plan string and the poll timing. Timestamps go through parseDate, which turns missing or
 * malformed ISO-8601 instants into null; each mapping then keeps the null (timetable) or falls
 * back to Instant.EPOCH. The category, category group and map object mappings mask their colors to
 * the low 24 bits.
 */
package de.melbetor.festivalapp.data.backend

import de.melbetor.festivalapp.data.model.AreaType
import de.melbetor.festivalapp.data.model.ArtistLink
import de.melbetor.festivalapp.data.model.ContentLink
import de.melbetor.festivalapp.data.model.FestivalDay
import de.melbetor.festivalapp.data.model.InboxMessage
import de.melbetor.festivalapp.data.model.InfoCategory
import de.melbetor.festivalapp.data.model.InfoLink
import de.melbetor.festivalapp.data.model.InfoTopic
import de.melbetor.festivalapp.data.model.LatLon
import de.melbetor.festivalapp.data.model.MapArea
import de.melbetor.festivalapp.data.model.MapObject
import de.melbetor.festivalapp.data.model.MapObjectKind
import de.melbetor.festivalapp.data.model.MapObjectMesh
import de.melbetor.festivalapp.data.model.MapPoint
import de.melbetor.festivalapp.data.model.NewsItem
import de.melbetor.festivalapp.data.model.OpeningHours
import de.melbetor.festivalapp.data.model.POIGroup
import de.melbetor.festivalapp.data.model.PlaceCategory
import de.melbetor.festivalapp.data.model.PlaceCategoryGroup
import de.melbetor.festivalapp.data.model.Sponsor
import de.melbetor.festivalapp.data.model.Stage
import de.melbetor.festivalapp.data.model.TimetableEntry
import de.melbetor.festivalapp.util.DeepLink
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.Serializable

/**
 * Serializable data objects of the backend and their asModel mappings. asModel builds a new model
 * on every read; media fields are resolved through [BackendConfig.mediaUrl] when a DTO is mapped to
 * its shared model.
 */
object Backend {
    /**
     * Always renders in Berlin time with German day-month order, whatever the device zone; 'Uhr'
     * is literal text.
     *
     * Formats the parsed publishedAt for display in asNewsItem. When parseDate returns null, the
     * display date is an empty string and the instant falls back to Instant.EPOCH.
     */
    private val newsDateFormatter = DateTimeFormatter
        .ofPattern("dd.MM.yyyy, HH:mm 'Uhr'", Locale.GERMANY)
        .withZone(ZoneId.of("Europe/Berlin"))

    /** null wenn das Datum fehlt oder nicht parsierbar ist. */
    fun parseDate(s: String?): Instant? =
        s?.let { runCatching { Instant.parse(it) }.getOrNull() }

    /**
     * Entry of the settings link list; only imageUrl goes through BackendConfig.mediaUrl, and the
     * other fields pass into InfoLink by position, so argument order must match the InfoLink
     * constructor.
     */
    @Serializable
    data class AppLinkDto(
        val id: String,
        val kind: String,
        val title: String,
        val icon: String,
        val url: String,
        val imageUrl: String? = null,
        val isAsset: Boolean = false,
    ) {
        val asModel: InfoLink
            get() = InfoLink(id, title, icon, url, BackendConfig.mediaUrl(imageUrl), isAsset)
    }

    /**
     * Link attached to a timetable entry; a missing label decodes as null and stays null in the
     * model.
     */
    @Serializable
    data class ArtistLinkDto(
        val kind: String,
        val url: String,
        val label: String? = null,
    ) {
        val asModel: ArtistLink
            get() = ArtistLink(kind, url, label)
    }

    // Bundles the manifest data together with the content of every section.
    @Serializable
    data class Bootstrap(
        val version: Int,
        val sections: Manifest.Sections,
        val poll: Manifest.Poll? = null,
        val map: MapContent,
        val program: ProgramContent,
        val settings: SettingsContent,
        val faq: FaqResponseDto,
        val news: NewsContent,
        val notifications: NotificationsContent = NotificationsContent(),
    ) {
        /**
         * Projects the top-level version, section versions and poll settings into a Manifest and
         * leaves the content blocks out; because Manifest is a data class, the result equals any
         * Manifest with the same three values.
         */
        val manifest: Manifest
            get() = Manifest(version = version, sections = sections, poll = poll)
    }

    /**
     * DTO-Representation of a [PlaceCategory] (read-only)
     */
    @Serializable
    data class CategoryDto(
        val id: String,
        val name: String,
        val groupId: String,
        val symbol: String,
        val colorHex: Long,
        val showsAsFilter: Boolean = true,
        val isCustom: Boolean = false,
    ) {
        // Only the RGB part of colorHex is passed on
        val asModel: PlaceCategory
            get() =
                PlaceCategory(
                    id,
                    name,
                    groupId,
                    symbol,
                    colorHex.and(0x00FF_FFFF),
                    showsAsFilter,
                    isCustom,
                )
    }

    /**
     * DTO-Representation of a [PlaceCategoryGroup] (read-only)
     */
    @Serializable
    data class CategoryGroupDto(
        val id: String,
        val name: String,
        val symbol: String,
        val colorHex: Long,
        val filterGroup: String,
        val isCustom: Boolean = false,
    ) {
        // Only the RGB part of colorHex is passed on
        val asModel: PlaceCategoryGroup
            get() =
                PlaceCategoryGroup(
                    id,
                    name,
                    symbol,
                    colorHex.and(0x00FF_FFFF),
                    POIGroup.from(filterGroup),
                    isCustom,
                )
    }

    /** DTO für Content-Links; ohne bekannten Typ gibt es kein Modell. */
    @Serializable
    data class ContentLinkDto(
        val type: String,
        val id: String? = null,
        val artistId: String? = null,
        val url: String? = null,
        val label: String,
    ) {
        /**
         * Yields null instead of throwing when the type is unknown, so FaqTopicDto and NewsDto can
         * drop such links with mapNotNull.
         */
        val asModel: ContentLink?
            get() {
                // ContentLink.Kind.from decides which type strings are accepted; this mapping adds
                // no check of its own on id, artistId or url.
                val kind = ContentLink.Kind.from(type) ?: return null
                return ContentLink(kind, id, artistId, url, label)
            }
    }

    /**
     * One festival day; weekdayShort, dayMonth and label arrive already formatted and are passed
     * through without being derived from date.
     */
    @Serializable
    data class DayDto(
        val id: String,
        val date: String,
        val weekdayShort: String,
        val dayMonth: String,
        val label: String,
    ) {
        /**
         * date must be a full instant with time and zone for Instant.parse to accept it; a value
         * holding only a calendar day fails and the day maps to EPOCH.
         */
        val asModel: FestivalDay
            get() = FestivalDay(
                id = id,
                date = parseDate(date) ?: Instant.EPOCH,  // EPOCH nur als Last-Resort
                weekdayShort = weekdayShort,
                dayMonth = dayMonth,
                label = label,
            )
    }

    /**
     * FAQ category with its topics nested; a missing topics key decodes as an empty list.
     */
    @Serializable
    data class FaqCategoryDto(
        val id: String,
        val title: String,
        val icon: String,
        val topics: List<FaqTopicDto> = emptyList(),
    ) {
        /**
         * Each topic is reduced to its list form (id, title, icon, keywords); body, sourceUrl and
         * links stay on the DTO and are not part of InfoCategory.
         */
        val asInfoCategory: InfoCategory
            get() = InfoCategory(
                id,
                title,
                icon,
                topics.map { it.asInfoTopic },
            )
    }

    /**
     * Topics are held in two places, inside categories and in uncategorized; every field has a
     * default, so an empty JSON object decodes to an empty FAQ with version 0.
     */
    @Serializable
    data class FaqResponseDto(
        val categories: List<FaqCategoryDto> = emptyList(),
        val uncategorized: List<FaqTopicDto> = emptyList(),
        val version: Int = 0,
    )

    /**
     * keywords and body default to empty strings, so a topic with only id, title and icon still
     * decodes.
     */
    @Serializable
    data class FaqTopicDto(
        val id: String,
        val title: String,
        val icon: String,
        val keywords: String = "",
        val body: String = "",
        val categoryId: String? = null,
        val sourceUrl: String? = null,
        val links: List<ContentLinkDto>? = null,
    ) {
        /**
         * Carries only the four fields needed to list a topic; the body is read from the DTO
         * separately.
         */
        val asInfoTopic: InfoTopic get() = InfoTopic(id, title, icon, keywords)

        // Links that cannot be turned into a model are skipped.
        val contentLinks: List<ContentLink> get() = (links ?: emptyList()).mapNotNull { it.asModel }
    }

    /**
     * Has no mapping property; countdownTarget and festivalEndsAt remain unparsed strings and are
     * null when absent.
     */
    @Serializable
    data class FestivalSettingsDto(
        val title: String,
        val year: String,
        val dateRangeLabel: String,
        val location: String,
        val countdownTarget: String? = null,
        val festivalEndsAt: String? = null,
        val endedTicketUrl: String? = null,
    )

    /**
     * Unlike the category DTOs, there is no mapping and colorHex is kept exactly as received, with
     * no mask applied.
     */
    @Serializable
    data class GenreDto(
        val id: String,
        val name: String,
        val colorHex: Long,
    )

    /**
     * Vertex of a map area outline, turned into LatLon by MapAreaDto.asModel.
     */
    @Serializable
    data class LatLonDto(val lat: Double, val lon: Double)

    /**
     * Index of section versions; any Sections counter missing from the payload decodes as 0.
     */
    @Serializable
    data class Manifest(
        val version: Int,
        val sections: Sections,
        val poll: Poll? = null,
    ) {
        /**
         * Defaults are 60.0 for after and 20.0 for jitter when the poll object is present but its
         * fields are not.
         */
        @Serializable
        data class Poll(val after: Double = 60.0, val jitter: Double = 20.0)

        /**
         * plan is the only non-numeric entry and is null when absent rather than 0.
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

    /**
     * Area polygon with optional info and opening hours; points is required and has no default.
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
         * Points are copied in their received order; openingHours stays null when absent instead
         * of becoming an empty list, so the model can tell missing hours from none.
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

    /**
     * Unlike the other lists, mapObjects decodes to null when the key is missing.
     */
    @Serializable
    data class MapContent(
        val version: Int = 0,
        val categoryGroups: List<CategoryGroupDto> = emptyList(),
        val categories: List<CategoryDto> = emptyList(),
        val mapPoints: List<MapPointDto> = emptyList(),
        val mapAreas: List<MapAreaDto> = emptyList(),
        val mapObjects: List<MapObjectDto>? = null,
        val stages: List<StageDto> = emptyList(),
    )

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
         * Only the exact, lowercase string "model" selects MapObjectKind.model; null or any other
         * value becomes rectangle. A color sent as 0xFF7B61FF is masked to 0x7B61FF.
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

    /**
     * Point of interest; every field up to longitude is required, while the stage, area, category
     * and opening-hours fields are optional.
     */
    @Serializable
    data class MapPointDto(
        val id: String,
        val code: String,
        val name: String,
        val group: String,
        val info: String,
        val latitude: Double,
        val longitude: Double,
        val stageId: String? = null,
        val areaId: String? = null,
        val categoryIds: List<String> = emptyList(),
        val openingHours: List<OpeningHoursDto>? = null,
    ) {
        /**
         * No declared type, so the property type is inferred as MapPoint from the constructor
         * call.
         */
        val asModel get() = MapPoint(
            id = id,
            code = code,
            name = name,
            group = POIGroup.from(group),
            info = info,
            latitude = latitude,
            longitude = longitude,
            stageId = stageId,
            openingHours = openingHours?.map { it.asModel },
            areaId = areaId,
            categoryIds = categoryIds,
        )
    }

    /**
     * Every field has a default, so a mesh object with missing keys decodes as empty geometry with
     * aspect 1.0; the lists are passed on without validation.
     */
    @Serializable
    data class MeshDto(
        val positions: List<Double> = emptyList(),
        val indices: List<Int> = emptyList(),
        val aspect: Double = 1.0,
    ) {
        val asModel: MapObjectMesh
            get() = MapObjectMesh(positions, indices, aspect)
    }

    // --- News ---------------------------------------------------------------------------------

    @Serializable
    data class NewsContent(
        val version: Int = 0,
        val items: List<NewsDto> = emptyList(),
    )

    // ──────────────────────────────────────────────────────────────────────────
    // Wire-level shapes
    // ──────────────────────────────────────────────────────────────────────────

    @Serializable
    data class NewsDto(
        val id: String,
        val slug: String,
        val title: String,
        val subtitle: String,
        val teaser: String,
        val body: String,
        val imageUrl: String? = null,
        val articleUrl: String? = null,
        val publishedAt: String,
        val links: List<ContentLinkDto>? = null,
    ) {
        /**
         * Same filtering as FaqTopicDto.contentLinks: a null list gives an empty result and links
         * of unknown type are dropped.
         */
        val contentLinks: List<ContentLink>
            get() = links.orEmpty().mapNotNull { it.asModel }

        /** Splits the body by single newlines into trimmed, non-empty display paragraphs. */
        val paragraphs: List<String>
            get() = body.split("\n").map { it.trim() }.filter { it.isNotEmpty() }

        /** Projects this DTO onto the feature-facing [NewsItem] — formatted date,
         *  media URL, and a fallback news link. */
        val asNewsItem: NewsItem
            get() = NewsItem(
                slug,
                title,
                subtitle,
                parseDate(publishedAt)?.let { newsDateFormatter.format(it) } ?: "",
                parseDate(publishedAt) ?: Instant.EPOCH,
                teaser,
                BackendConfig.mediaUrl(imageUrl),
                articleUrl ?: "https://www.festival.example/news",
            )
    }

    /**
     * Inbox entry; the body defaults to an empty string, and sentAt is required on the wire even
     * though it may fail to parse.
     */
    @Serializable
    data class NotificationDto(
        val id: String,
        val title: String,
        val body: String = "",
        val sentAt: String,
        val data: PushDataDto? = null,
    ) {
        /**
         * The direct deeplink is checked first; structured link data is used only when that step
         * yields null.
         */
        val asInboxMessage: InboxMessage
            get() {
                // A direct deeplink wins; otherwise the structured link is used
                val link = data?.deeplink?.let { DeepLink.from(it) }
                    ?: data?.link?.let {
                        // Also reached when deeplink is present but DeepLink.from returns null for
                        // it, because the elvis operator falls through on any null result.
                        DeepLink.fromLink(type = it.type, id = it.id, artistId = it.artistId)
                    }
                // externalUrl is derived from the raw deeplink string together with the resolved
                // link, so it is computed even when link is null; an unparsable sentAt becomes
                // EPOCH.
                return InboxMessage(
                    id = id,
                    title = title,
                    body = body,
                    sentAt = parseDate(sentAt) ?: Instant.EPOCH,
                    link = link,
                    externalUrl = DeepLink.externalUrl(data?.deeplink, link),
                )
            }
    }

    /**
     * Both fields are optional, so a notification may carry a deeplink string, a structured link,
     * both or neither.
     */
    @Serializable
    data class PushDataDto(
        val deeplink: String? = null,
        val link: LinkDto? = null,
    ) {
        /**
         * Structured link target: a required type plus optional id and artistId, handed to
         * DeepLink.fromLink.
         */
        @Serializable
        data class LinkDto(
            val type: String,
            val id: String? = null,
            val artistId: String? = null,
        )
    }

    /**
     * Both fields are optional when decoding: a missing [version] decodes as 0 and missing
     * [items] as an empty list.
     */
    @Serializable
    data class NotificationsContent(
        val version: Int = 0,
        val items: List<NotificationDto> = emptyList(),
    )

    /**
     * day and each times entry are raw strings; no parsing or validation happens in the mapping.
     */
    @Serializable
    data class OpeningHoursDto(
        val day: String,
        val times: List<String>,
    ) {
        /**
         * Passes both fields unchanged.
         */
        val asModel: OpeningHours get() = OpeningHours(day = day, times = times)
    }

    /**
     * Timetable entries point to days and stages only by dayId and stageId; this container does
     * not check that those ids exist.
     */
    @Serializable
    data class ProgramContent(
        val version: Int = 0,
        val days: List<DayDto> = emptyList(),
        val timetable: List<TimetableDto> = emptyList(),
        val genres: List<GenreDto> = emptyList(),
    )

    /**
     * The sponsor and link lists and the festival settings are nullable and default to null
     * instead of an empty list.
     */
    @Serializable
    data class SettingsContent(
        val version: Int = 0,
        val sponsors: List<SponsorDto>? = null,
        val links: List<AppLinkDto>? = null,
        val festivalSettings: FestivalSettingsDto? = null,
    )

    /**
     * Sponsor with separate light and dark logos; keepsOriginalColor defaults to false.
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
         * Each logo path is resolved through BackendConfig.mediaUrl on its own, while url is
         * passed on unchanged.
         */
        val asModel: Sponsor get() = Sponsor(id, name, url,
            imageUrlLight = BackendConfig.mediaUrl(imageUrlLight),
            imageUrlDark = BackendConfig.mediaUrl(imageUrlDark),
            keepsOriginalColors = keepsOriginalColor)
    }

    /**
     * Every field is required, so a stage object with any key missing fails to decode.
     */
    @Serializable data class StageDto(val id: String, val name: String, val shortName: String, val subtitle: String, val tint: String) {
        /**
         * tint remains a string and is passed through without conversion.
         */
        val asModel: Stage get() = Stage(id, name, shortName, subtitle, tint)
    }

    /**
     * Single performance slot; artistId defaults to an empty string, and stage, day and times may
     * be absent.
     */
    @Serializable
    data class TimetableDto(
        val id: String,
        val artist: String,
        val artistId: String = "",
        val stageId: String? = null,
        val dayId: String? = null,
        val start: String? = null,
        val end: String? = null,
        val genres: List<String> = emptyList(),
        val imageUrl: String? = null,
        val info: String = "",
        val links: List<ArtistLinkDto>? = null,
        val highlight: Boolean = false,
    ) {
        // Model form of this entry, with parsed times and the image path resolved to a media URL.
        val asModel: TimetableEntry
            get() = TimetableEntry(
                id = id,
                stageId = stageId,
                artist = artist,
                artistId = artistId,
                dayId = dayId,
                start = parseDate(start),
                end = parseDate(end),
                genres = genres,
                imageUrl = BackendConfig.mediaUrl(imageUrl),
                info = info,
                links = links.orEmpty().map { it.asModel },
                highlight = highlight,
            )
    }

    /**
     * Carries just a version counter.
     */
    @Serializable
    data class VersionDto(val version: Int)
}
