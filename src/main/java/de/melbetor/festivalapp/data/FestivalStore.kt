package de.melbetor.festivalapp.data

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import coil.Coil
import coil.ImageLoader
import coil.request.CachePolicy
import coil.request.ImageRequest
import de.melbetor.festivalapp.data.backend.ApiClient
import de.melbetor.festivalapp.data.backend.ApiClient.json
import de.melbetor.festivalapp.data.backend.Backend
import de.melbetor.festivalapp.data.backend.SectionCache
import de.melbetor.festivalapp.data.backend.SectionCaches
import de.melbetor.festivalapp.data.backend.SyncEngine
import de.melbetor.festivalapp.data.map.VenuePlanStore
import de.melbetor.festivalapp.data.model.ArtistGroup
import de.melbetor.festivalapp.data.model.ContentLink
import de.melbetor.festivalapp.data.model.Festival
import de.melbetor.festivalapp.data.model.FestivalDay
import de.melbetor.festivalapp.data.model.InboxMessage
import de.melbetor.festivalapp.data.model.InfoCategory
import de.melbetor.festivalapp.data.model.InfoLink
import de.melbetor.festivalapp.data.model.InfoTopic
import de.melbetor.festivalapp.data.model.MapArea
import de.melbetor.festivalapp.data.model.MapObject
import de.melbetor.festivalapp.data.model.MapPoint
import de.melbetor.festivalapp.data.model.NewsItem
import de.melbetor.festivalapp.data.model.POIGroup
import de.melbetor.festivalapp.data.model.PlaceCategory
import de.melbetor.festivalapp.data.model.PlaceCategoryGroup
import de.melbetor.festivalapp.data.model.ResolvedPlace
import de.melbetor.festivalapp.data.model.Sponsor
import de.melbetor.festivalapp.data.model.Stage
import de.melbetor.festivalapp.data.model.TimetableEntry
import de.melbetor.festivalapp.data.model.UserPlace
import de.melbetor.festivalapp.data.model.UserPlaceCategory
import de.melbetor.festivalapp.data.telemetry.Telemetry
import de.melbetor.festivalapp.util.DebugClock
import java.time.Instant
import java.time.ZonedDateTime
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Central app state: loads festival data from the backend (cache-first via [SectionCaches]),
 * persists the user's favorites and own places locally, exposes derived lookups, and drives sync.
 */
class FestivalStore(private val context: Context) {
    private val prefs = context.getSharedPreferences("melbetor", Context.MODE_PRIVATE)
    private val caches = SectionCaches(context)

    var days by mutableStateOf<List<FestivalDay>>(emptyList()); private set
    var stages by mutableStateOf<List<Stage>>(emptyList()); private set
    var timetable by mutableStateOf<List<TimetableEntry>>(emptyList()); private set
    var news by mutableStateOf<List<NewsItem>>(emptyList()); private set
    // News article bodies keyed by slug.
    var newsBodies by mutableStateOf<Map<String, List<String>>>(emptyMap()); private set
    var newsLinks by mutableStateOf<Map<String, List<ContentLink>>>(emptyMap()); private set
    var inbox by mutableStateOf<List<InboxMessage>>(emptyList()); private set  // newest first
    var isReady by mutableStateOf(false); private set
    // Content version from the last bootstrap or sync.
    var contentVersion by mutableStateOf(0); private set
    var lastSyncedAt by mutableStateOf<Instant?>(null); private set

    // FAQ / settings.
    var faqCategories by mutableStateOf<List<InfoCategory>>(emptyList()); private set
    var faqUncategorized by mutableStateOf<List<InfoTopic>>(emptyList()); private set
    var faqTopicBodies by mutableStateOf<Map<String, String>>(emptyMap()); private set
    var faqTopicLinks by mutableStateOf<Map<String, List<ContentLink>>>(emptyMap()); private set
    var sponsors by mutableStateOf<List<Sponsor>>(emptyList()); private set
    var socialLinks by mutableStateOf<List<InfoLink>>(emptyList()); private set
    var legalLinks by mutableStateOf<List<InfoLink>>(emptyList()); private set
    var shopLink by mutableStateOf<InfoLink?>(null); private set
    var festivalSettings by mutableStateOf<Backend.FestivalSettingsDto?>(null); private set

    // Backend-derived genre vocabulary + per-genre accent colors (24-bit RGB) from the program.
    var backendGenreNames by mutableStateOf<List<String>>(emptyList()); private set
    var genreColorOverrides by mutableStateOf<Map<String, Long>>(emptyMap()); private set

    // Venue map content from the `map` section. User-added places are persisted (below) and
    // merged in via [mapPoints].
    var builtinPoints by mutableStateOf<List<MapPoint>>(emptyList()); private set
    var mapAreas by mutableStateOf<List<MapArea>>(emptyList()); private set
    var mapObjects by mutableStateOf<List<MapObject>>(emptyList()); private set
    var pendingMapPointId by mutableStateOf<String?>(null)

    // Venue-map taxonomy from the `map` section: category groups + categories.
    // User places draw from the built-in categories ([UserPlaceCategory]).
    var backendGroups by mutableStateOf<List<PlaceCategoryGroup>>(emptyList()); private set
    var backendCategories by mutableStateOf<List<PlaceCategory>>(emptyList()); private set

    // Favorites (timetable entry IDs) persisted to SharedPreferences.
    var favorites by mutableStateOf<Set<String>>(emptySet()); private set
    // Your own map places + favorited place ids, both stored on-device.
    var favoritePlaces by mutableStateOf<Set<String>>(emptySet()); private set
    var userPlaces by mutableStateOf<List<UserPlace>>(emptyList()); private set

    /** Fired after [favorites] change and after program or map content is applied. */
    var favoritesDidChange: (() -> Unit)? = null

    private val favKey = "melbetor.favorites"
    private val favPlacesKey = "melbetor.favoritePlaces"; private val userPlacesKey = "melbetor.userPlaces"
    private val contentVersionKey = "melbetor.contentVersion"
    private val lastSyncKey = "melbetor.lastSyncedAt"
    private val bootstrappedKey = "melbetor.bootstrapped"

    init {
        // 0) Wipe local state from an older data schema before anything below reads it.
        purgeLegacyStateIfNeeded()
        // 1) Instant local start: favorites, user pins, last-known content version, sync watermark.
        favorites = prefs.getStringSet(favKey, emptySet())?.toSet() ?: emptySet()
        favoritePlaces = prefs.getStringSet(favPlacesKey, emptySet())?.toSet() ?: emptySet()
        // An undecodable stored list is ignored and userPlaces stays empty.
        prefs.getString(userPlacesKey, null)?.let { runCatching { userPlaces = json.decodeFromString(it) } }
        contentVersion = prefs.getInt(contentVersionKey, 0)
        // 0 is the stored default and means never synced, so lastSyncedAt stays null.
        val ms = prefs.getLong(lastSyncKey, 0L); if (ms > 0) lastSyncedAt = Instant.ofEpochMilli(ms)
        SyncEngine.restoreLastSynced(lastSyncedAt)
        // 2) Render straight from the last-known cached content.
        caches.map.load()?.let { bytes -> json.runCatching { decodeFromString<Backend.MapContent>(bytes.decodeToString()) }.getOrNull()?.let { applyMapContent(it) } }
        // Program is applied after map, so stages is already set when applyProgram fires
        // favoritesDidChange. A cache that is missing or fails to decode is skipped, and that
        // state stays at its empty default.
        caches.program.load()?.let { bytes -> json.runCatching { decodeFromString<Backend.ProgramContent>(bytes.decodeToString()) }.getOrNull()?.let { applyProgram(it) } }
        caches.settings.load()?.let { bytes -> json.runCatching { decodeFromString<Backend.SettingsContent>(bytes.decodeToString()) }.getOrNull()?.let { applySettings(it) } }
        caches.faq.load()?.let { bytes -> json.runCatching { decodeFromString<Backend.FaqResponseDto>(bytes.decodeToString()) }.getOrNull()?.let { applyFaq(it) } }
        caches.news.load()?.let { bytes -> json.runCatching { decodeFromString<Backend.NewsContent>(bytes.decodeToString()) }.getOrNull()?.let { applyNews(it) } }
        caches.notifications.load()?.let { bytes -> json.runCatching { decodeFromString<Backend.NotificationsContent>(bytes.decodeToString()) }.getOrNull()?.let { applyNotifications(it) } }
        // Ready right away if a bootstrap already completed and the timetable is cached.
        isReady = prefs.getBoolean(bootstrappedKey, false) && timetable.isNotEmpty()
    }

    // ── Festival info (settings content; graceful defaults) ──
    val festivalTitle: String get() = festivalSettings?.title ?: "Open Flair"
    val festivalYear: String get() = festivalSettings?.year ?: "2026"
    val festivalDates: String get() = festivalSettings?.dateRangeLabel ?: "05.\u201309. August 2026"
    val festivalLocation: String get() = festivalSettings?.location ?: "Eschwege"

    /** The countdown target; `null` when not configured or unparsable. */
    val festivalCountdownTarget: Instant? get() = Backend.parseDate(festivalSettings?.countdownTarget)

    /** Festival end; `null` when not configured or unparsable. */
    val festivalEndsAt: Instant? get() = Backend.parseDate(festivalSettings?.festivalEndsAt)

    /** The post-festival CTA target: explicit `endedTicketUrl`, else the configured shop link. */
    val endedTicketUrl: String?
        get() = festivalSettings?.endedTicketUrl?.takeIf { it.isNotBlank() } ?: shopLink?.urlString

    /** Whether the festival is over (now ≥ end). */
    fun isFestivalOver(now: Instant = Instant.now()): Boolean = festivalEndsAt?.let { now >= it } ?: false

    /** Genre vocabulary: backend genres if present, else tallied from acts. */
    val allGenres: List<String>
        get() = if (backendGenreNames.isEmpty()) genreTally(timetable) else backendGenreNames

    /** Map points = built-in (backend) points + your own added places. */
    val mapPoints: List<MapPoint>
        get() = builtinPoints + userPlaces.map { it.asMapPoint }

    // ── Map taxonomy ────────────────────────────────────────────────────
    /** Synthetic group for your own places (distinct id so it can never collide with a backend group). */
    val userPlaceGroup: PlaceCategoryGroup
        get() = PlaceCategoryGroup(USER_PLACE_GROUP_ID, "Meine Orte", "star.fill", 0x34C759L, POIGroup.info)

    /** [UserPlaceCategory]s as palette entries under [userPlaceGroup]. */
    val userPlaceCategories: List<PlaceCategory>
        get() = UserPlaceCategory.entries.map { c ->
            PlaceCategory(c.categoryId, c.title, USER_PLACE_GROUP_ID, c.symbol, c.colorHex)
        }

    /** The filter sheet's group list: every backend group, plus your own places as the last group. */
    val filterGroups: List<PlaceCategoryGroup> get() = backendGroups + userPlaceGroup

    fun categoryGroup(id: String?): PlaceCategoryGroup? = when (id) {
        null -> null
        // Checked before the backend groups, so a backend group with this id is never returned.
        USER_PLACE_GROUP_ID -> userPlaceGroup
        else -> backendGroups.firstOrNull { it.id == id }
    }

    /**
     * Backend categories are searched first, so a backend category with the same id as a user
     * category wins.
     */
    fun category(id: String?): PlaceCategory? = id?.let { key ->
        backendCategories.firstOrNull { it.id == key } ?: userPlaceCategories.firstOrNull { it.id == key }
    }

    /** The known categories a point carries. */
    fun categoriesOf(point: MapPoint): List<PlaceCategory> = point.categoryIds.mapNotNull { category(it) }

    /** Categories inside a group. */
    fun categoriesIn(groupId: String): List<PlaceCategory> =
        if (groupId == USER_PLACE_GROUP_ID) userPlaceCategories
        else backendCategories.filter { it.groupId == groupId }

    /** A group's filter chips: only the categories shown as filters. */
    fun filterCategoriesIn(groupId: String): List<PlaceCategory> = categoriesIn(groupId).filter { it.showsAsFilter }

    /** Explicit names win; blank names fall back to the category names, then the resolved title. */
    fun displayName(point: MapPoint): String {
        val explicit = point.name.trim()
        if (explicit.isNotEmpty()) return explicit
        val categories = categoriesOf(point)
        // All known categories are joined. A point in categories named Bar and Food shows "Bar &
        // Food".
        if (categories.isNotEmpty()) return categories.joinToString(" & ") { it.name }
        return resolved(point).title
    }

    /** Display projection of a point. Points with an area resolve that area's label as subtitle. */
    fun resolved(point: MapPoint): ResolvedPlace {
        val areaLabel = point.areaId?.let { id -> mapAreas.firstOrNull { it.id == id }?.label }
        // Only the primary categoryId decides the resolved look. Further ids in categoryIds are
        // ignored here.
        val cat = category(point.categoryId)
        if (cat != null) {
            val group = categoryGroup(cat.groupId)
            return ResolvedPlace(cat.name, group?.name, cat.symbol, cat.colorHex, areaLabel)
        }
        // No known category: fall back to the point's own values.
        return ResolvedPlace(point.categoryTitle, null, point.icon, point.tintHex, areaLabel)
    }

    /** The group a point is filed under: user places → own group, else via the primary category,
     *  else the backend group matching the point's filter group. */
    fun categoryGroupFor(point: MapPoint): PlaceCategoryGroup? {
        if (point.isUserAdded) return userPlaceGroup
        category(point.categoryId)?.let { return categoryGroup(it.groupId) }
        // Without a known primary category, the first backend group with a matching filterGroup is
        // used.
        return backendGroups.firstOrNull { it.filterGroup == point.group }
    }

    /** Filter membership: the groups covered by all of the point's categories. */
    fun categoryGroupIdsFor(point: MapPoint): Set<String> {
        if (point.isUserAdded) return setOf(USER_PLACE_GROUP_ID)
        // Every known category contributes its group. Unknown ids are dropped, and the filterGroup
        // match is used only when none remain.
        val groupIds = point.categoryIds.mapNotNull { category(it)?.groupId }
        if (groupIds.isNotEmpty()) return groupIds.toSet()
        return backendGroups.firstOrNull { it.filterGroup == point.group }?.let { setOf(it.id) } ?: emptySet()
    }

    /**
     * A null or unknown stage id maps to Int.MAX_VALUE, which places those entries after every
     * known stage.
     */
    private fun stageIndex(id: String?): Int = id?.let { s -> stages.indexOfFirst { it.id == s }.takeIf { it >= 0 } } ?: Int.MAX_VALUE
    /**
     * Sort key: start time when both entries have one and they differ, else position in stages,
     * else original list index. An entry without a start is compared by stage alone against every
     * other entry, so it is not pushed to the end. For example, A at 20:00 on stage index 2 and B
     * untimed on stage index 1 sort as B, A.
     */
    private fun ordered(list: List<TimetableEntry>): List<TimetableEntry> =
        list.withIndex().sortedWith { (ai, a), (bi, b) ->
            val sa = a.start; val sb = b.start
            if (sa != null && sb != null && sa != sb) sa.compareTo(sb)
            else { val stageA = stageIndex(a.stageId); val stageB = stageIndex(b.stageId)
                // The index tiebreak keeps equal entries in their timetable order.
                if (stageA != stageB) stageA.compareTo(stageB) else ai.compareTo(bi) }   // original order preserved
        }.map { it.value }

    // Schedule queries.
    fun entries(dayId: String): List<TimetableEntry> = ordered(timetable.filter { it.dayId == dayId })
    fun favoriteEntries(): List<TimetableEntry> = ordered(timetable.filter { it.id in favorites })
    /**
     * Live means start <= now < end. Entries missing either time are never live.
     */
    fun liveEntries(now: Instant = Instant.now()): List<TimetableEntry> =
        ordered(timetable.filter { e -> val s = e.start; val en = e.end; s != null && en != null && !now.isBefore(s) && now.isBefore(en) })
    fun stage(id: String?): Stage? = if (id == null) null else stages.firstOrNull { it.id == id }

    /** Fallback genre vocabulary: tallied from acts, most frequent first. */
    private fun genreTally(entries: List<TimetableEntry>): List<String> {
        val count = linkedMapOf<String, Int>()
        for (e in entries) for (g in e.genres) count[g] = (count[g] ?: 0) + 1
        // Most frequent first, ties alphabetical. For example, Rock, Pop, Rock, Indie gives
        // Rock(2), Indie(1), Pop(1).
        return count.keys.sortedWith(compareByDescending<String> { count[it] ?: 0 }.thenBy { it })
    }

    fun artists(genre: String? = null, search: String = ""): List<ArtistGroup> {
        var filtered = timetable
        genre?.let { g -> filtered = filtered.filter { g in it.genres } }
        val query = search.trim()
        if (query.isNotEmpty()) filtered = filtered.filter { it.artist.contains(query, ignoreCase = true) }
        // Insertion-ordered grouping. The result is then sorted by performance count descending,
        // with ties by name ignoring case.
        val byArtist = linkedMapOf<String, MutableList<TimetableEntry>>()
        // Entries with an empty artistId are grouped by artist name instead.
        for (e in filtered) byArtist.getOrPut(e.artistId.ifEmpty { e.artist }) { mutableListOf() }.add(e)
        return byArtist.values.map { ArtistGroup(it) }
            .sortedWith(compareByDescending<ArtistGroup> { it.performances.size }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.artist })
    }

    fun performances(artistId: String): ArtistGroup =
        ArtistGroup(timetable.filter { it.artistId == artistId })

    // ── Info / FAQ ─────────────────────────────────────────────────────
    fun infoTopic(withId: String): InfoTopic? =
        (faqCategories.flatMap { it.topics } + faqUncategorized).firstOrNull { it.id == withId }

    // ── News ───────────────────────────────────────────────────────────
    fun newsItem(id: String): NewsItem? = news.firstOrNull { it.id == id }

    // ── Notifications (local inbox; read-state via prefs) ──
    val unreadInboxCount: Int get() = InboxReadState.unreadCount(inbox)
    fun isInboxMessageUnread(message: InboxMessage): Boolean = InboxReadState.isUnread(message)
    fun markInboxMessageRead(message: InboxMessage) { InboxReadState.markRead(message.id) }

    // ── News read-state ───
    val unreadNewsCount: Int get() = NewsReadState.unreadCount(news)
    fun isNewsItemUnread(item: NewsItem): Boolean = NewsReadState.isUnread(item)
    fun markNewsRead(item: NewsItem) { NewsReadState.markRead(item.id) }

    // ── Layout queries ─────────────────────────────────────────────────
    fun entries(stageId: String, dayId: String): List<TimetableEntry> =
        ordered(timetable.filter { it.stageId == stageId && it.dayId == dayId })

    /** A day's timed entries, sorted by start. */
    fun timelineEntries(dayId: String): List<TimetableEntry> =
        timetable.filter { it.dayId == dayId && it.hasTime }.sortedBy { it.start }

    fun stagesWithActs(dayId: String): List<Stage> {
        // The result keeps the order of stages, not the order acts appear in the timetable.
        val ids = timetable.filter { it.dayId == dayId }.map { it.stageId }.toSet()
        return stages.filter { it.id in ids }
    }

    /** The day containing `now` (debug clock by default): first a day whose timed acts span `now`,
     *  else the day with today's calendar date, else `null`. */
    fun currentDay(now: Instant = DebugClock.now()): FestivalDay? {
        // 1) A day that literally spans `now` (timestamped acts).
        days.firstOrNull { d ->
            val a = timelineEntries(d.id); val s = a.mapNotNull { it.start }.minOrNull(); val e = a.mapNotNull { it.end }.maxOrNull()
            // Both ends are inclusive. With timed acts from 14:00 to 02:00 the next morning, 01:30
            // still falls on that day.
            s != null && e != null && s <= now && now <= e
        }?.let { return it }
        // 2) The day matching today's calendar date (covers days whose acts have no times yet).
        val today = ZonedDateTime.ofInstant(now, Festival.zone).toLocalDate()
        // Compares calendar dates in Festival.zone, not UTC, so a day's date is read the way the
        // festival's local calendar sees it.
        return days.firstOrNull { ZonedDateTime.ofInstant(it.date, Festival.zone).toLocalDate() == today }
    }

    /** The day tabs open on: the current day if one exists, else the first day. */
    val defaultDay: FestivalDay? get() = currentDay() ?: days.firstOrNull()

    /** Pulls current festival data if the server content version changed. Skips the image
     *  prefetch when nothing changed. */
    suspend fun refreshIfChanged(): Boolean {
        // Sectioned sync: one cheap manifest call, then fetch & persist only the sections whose
        // version moved. Every fetch lands in its cache (write-through).
        val manifest = runCatching {
            // Any manifest failure records a failed outcome with no poll interval and returns
            // false before sections, contentVersion or the sync time are touched.
            json.decodeFromString<Backend.Manifest>(ApiClient.getData("/api/manifest").decodeToString())
        }.getOrNull() ?: run { SyncEngine.recordOutcome(false, null); return false }

        val poll = manifest.poll   // server-granted poll interval
        val sections = manifest.sections
        val outcome = mutableListOf<Boolean>()
        // sectionVersion reads 0 for a section never stored, so such a section is fetched unless
        // the manifest also reports 0.
        if (sections.map != sectionVersion("map"))
            outcome += loadSection<Backend.MapContent>(caches.map, sections.map) { applyMapContent(it) }
        if (sections.program != sectionVersion("program"))
            outcome += loadSection<Backend.ProgramContent>(caches.program, sections.program) { applyProgram(it) }
        if (sections.settings != sectionVersion("settings"))
            outcome += loadSection<Backend.SettingsContent>(caches.settings, sections.settings) { applySettings(it) }
        if (sections.faq != sectionVersion("faq"))
            outcome += loadSection<Backend.FaqResponseDto>(caches.faq, sections.faq) { applyFaq(it) }
        if (sections.news != sectionVersion("news"))
            outcome += loadSection<Backend.NewsContent>(caches.news, sections.news) { applyNews(it) }
        if (sections.notifications != sectionVersion("notifications"))
            outcome += loadSection<Backend.NotificationsContent>(caches.notifications, sections.notifications) { applyNotifications(it) }
        // true as soon as one section applied, even if others failed.
        val changed = outcome.any { it }   // progressive: true even on a partial sync
        // Venue plans are versioned in the manifest too.
        VenuePlanStore.ensureFresh(sections.plan)
        // all on an empty list is true, so a sync where no section version moved is recorded as
        // fully fresh.
        val allFresh = outcome.all { it }
        SyncEngine.recordOutcome(allFresh, poll)
        // The manifest version and sync time are stored even after a partial sync. Failed sections
        // are still retried because their own stored versions did not move.
        contentVersion = manifest.version
        prefs.edit { putInt(contentVersionKey, contentVersion) }
        markSynced()
        // Images are only prefetched when at least one section actually changed.
        if (changed) { prefetchImages() }
        return changed
    }

    // Fetches one section, applies and caches it, and records its version. `false` on any failure.
    private suspend inline fun <reified T> loadSection(cache: SectionCache, expected: Int, apply: (T) -> Unit): Boolean =
        runCatching {
            // Apply runs before the cache write and the version stamp. A payload that fails to
            // fetch, decode or apply is therefore neither cached nor marked, and the section keeps
            // its old version so the next sync fetches it again.
            val bytes = ApiClient.getData("/api/content/${cache.section}")
            apply(json.decodeFromString<T>(bytes.decodeToString()))
            cache.save(bytes); markSection(cache.section, expected)
            true
        }.getOrDefault(false)

    /**
     * First-launch loading: bootstrap content, download the venue plans, then prefetch images,
     * reporting each step to [progress]. A content failure is reported via [LaunchProgress.fail].
     */
    suspend fun firstLaunchLoad(progress: LaunchProgress) {
        progress.reset()

        // 1) Content. A failure here ends the load.
        progress.begin(LaunchProgress.Step.CONTENT)
        // bootstrap throws on a fetch or decode failure. runCatching turns that into null, and the
        // load ends here without markReady.
        val contentBytes = runCatching { bootstrap() }.getOrNull()
        if (contentBytes == null) {
            progress.fail("Die Inhalte konnten nicht geladen werden. Bitte pr\u00fcfe deine Internetverbindung und versuche es erneut.")
            return
        }
        progress.finish(LaunchProgress.Step.CONTENT, contentBytes)

        // 2) Venue plans; a failure counts as zero bytes.
        progress.begin(LaunchProgress.Step.MAP)
        // A plan download failure is reported as 0 bytes and does not stop the load.
        val mapBytes = runCatching { VenuePlanStore.download() }.getOrDefault(0)
        progress.finish(LaunchProgress.Step.MAP, mapBytes)

        // 3) Images.
        progress.begin(LaunchProgress.Step.IMAGES)
        prefetchImages(progress)
        // Reached only after all three steps, so a content failure leaves isReady unchanged.
        markReady()
    }

    /**
     * Bootstrap a fresh install: one round trip returning every section plus a manifest.
     * Regular syncs go through [refreshIfChanged]. Returns the payload size in bytes.
     */
    suspend fun bootstrap(): Int {
        val raw = ApiClient.getData("/api/bootstrap")
        val b = json.decodeFromString<Backend.Bootstrap>(raw.decodeToString())
        applyMapContent(b.map)
        applyProgram(b.program)
        applySettings(b.settings)
        applyFaq(b.faq)
        applyNews(b.news)
        applyNotifications(b.notifications)
        // Persist each section individually so the caches mirror what was applied.
        runCatching {
            // Sections are cut from the raw JSON rather than re-encoded from the decoded DTOs. A
            // key that is missing or not an object is skipped, and any failure here is swallowed
            // after every section has already been applied.
            val obj = json.parseToJsonElement(raw.decodeToString()).jsonObject
            for (cache in caches.all) (obj[cache.section] as? JsonObject)?.let { cache.save(it.toString().toByteArray()) }
        }
        // Stamps each section version from the bundled manifest, so the next refreshIfChanged
        // fetches only sections that moved after this bootstrap.
        markAllSections(b.manifest)
        contentVersion = b.version
        prefs.edit { putInt(contentVersionKey, contentVersion); putBoolean(bootstrappedKey, true) }
        markSynced()
        SyncEngine.recordOutcome(true, b.poll)
        // Size of the raw response in bytes, used as the content step's amount.
        return raw.size
    }

    /** Collect remote image URLs appearing in interactive surfaces and warm Coil's cache. */
    private suspend fun prefetchImages(progress: LaunchProgress? = null) {
        // A set, so a URL used by several items is fetched and counted once.
        val urls = mutableSetOf<String>()
        timetable.forEach { e -> e.imageUrl?.let { urls.add(it) } }
        sponsors.forEach { s -> s.logo?.let { urls.add(it) } }
        (socialLinks + legalLinks + listOfNotNull(shopLink)).forEach { l -> l.imageUrl?.let { urls.add(it) } }
        news.forEach { n -> n.imageUrl?.let { urls.add(it) }; n.largeImageUrl?.let { urls.add(it) } }
        // Called before the empty check so progress always learns the total, including zero.
        progress?.beginImages(urls.size)
        if (urls.isEmpty()) return
        prefetchImages(urls, progress, Coil.imageLoader(context))
    }

    suspend fun prefetchImages(urls: Set<String>, progress: LaunchProgress?, loader: ImageLoader) {
        coroutineScope {
            // Six requests run in parallel, and each batch finishes before the next one starts.
            urls.toList().chunked(6).forEach { chunk ->
                chunk.map { url ->
                    async(Dispatchers.IO) {
                        // Failed loads still count as finished for the progress display, so one
                        // broken URL can't stall the bar.
                        try {
                            // The memory cache is disabled and the size is small, so prefetching
                            // only warms caches and holds no bitmaps in memory.
                            loader.execute(
                                ImageRequest.Builder(context)
                                    .data(url)
                                    .memoryCachePolicy(CachePolicy.DISABLED)
                                    .size(PREFETCH_DECODE_PX)
                                    .build(),
                            )
                        } catch (e: Throwable) {
                        }
                        // Images report zero bytes, so bytesLoaded does not grow during this step.
                        progress?.imageFinished(0)
                    }
                }.awaitAll()
            }
        }
    }

    private fun markContentUpdated(version: Int) {
        contentVersion = version
        prefs.edit { putInt(contentVersionKey, version) }
    }

    // Records the sync time in memory and in prefs.
    private fun markSynced() { lastSyncedAt = Instant.now(); prefs.edit { putLong(lastSyncKey, lastSyncedAt!!.toEpochMilli()) } }
    private fun markReady() { isReady = true }

    // ── Apply fetched content (derived state) ────
    private fun applyFaq(r: Backend.FaqResponseDto) {
        faqCategories = r.categories.map { it.asInfoCategory }
        faqUncategorized = r.uncategorized.map { it.asInfoTopic }
        val topics = r.categories.flatMap { it.topics } + r.uncategorized
        // Keyed by topic id across all categories and uncategorized topics. With a duplicate id
        // the later topic wins.
        faqTopicBodies = topics.associate { it.id to it.body }
        faqTopicLinks = topics.associate { it.id to it.contentLinks }
    }

    private fun applyProgram(c: Backend.ProgramContent) {
        days = c.days.map { it.asModel }
        timetable = c.timetable.map { it.asModel }
        backendGenreNames = c.genres.map { it.name }   // backend order kept
        // Only the low 24 bits are kept, dropping any alpha or higher bits. For example,
        // 0xFF34C759 becomes 0x34C759.
        genreColorOverrides = c.genres.associate { it.name to (it.colorHex and 0xFFFFFFL) }
        // Listeners are notified after program content is replaced, as they are for favorite
        // changes.
        favoritesDidChange?.invoke()
    }

    private fun applySettings(c: Backend.SettingsContent) {
        // A missing sponsors or links list clears the previous values instead of keeping them.
        sponsors = (c.sponsors ?: emptyList()).map { it.asModel }
        val all = c.links ?: emptyList()
        socialLinks = all.filter { it.kind == "social" }.map { it.asModel }
        legalLinks = all.filter { it.kind == "legal" }.map { it.asModel }
        // Only the first link of kind "shop" is used.
        shopLink = all.firstOrNull { it.kind == "shop" }?.asModel
        c.festivalSettings?.let { festivalSettings = it }   // only overwrite when present
    }

    private fun applyNews(c: Backend.NewsContent) {
        news = c.items.map { it.asNewsItem }
        // Bodies and links are keyed by slug, not id. With a duplicate slug the last item wins.
        newsBodies = c.items.associate { it.slug to it.paragraphs }
        newsLinks = c.items.associate { it.slug to it.contentLinks }
        NewsReadState.noteLoaded(news)
    }

    private fun applyNotifications(c: Backend.NotificationsContent) {
        // Newest first.
        inbox = c.items.map { it.asInboxMessage }.sortedByDescending { it.sentAt }
        InboxReadState.noteLoaded(inbox)
    }

    private fun applyMapContent(c: Backend.MapContent) {
        backendGroups = c.categoryGroups.map { it.asModel }
        backendCategories = c.categories.map { it.asModel }
        stages = c.stages.map { it.asModel }
        builtinPoints = c.mapPoints.map { it.asModel }
        mapAreas = c.mapAreas.map { it.asModel }
        // Optional field: only overwrite the map objects when present, so a payload without
        // them keeps the last-known objects visible.
        c.mapObjects?.let { objs -> mapObjects = objs.map { it.asModel } }
        favoritesDidChange?.invoke()
    }

    // ── Section state (manifest versions the caches are at) ─────────────
    /** Sweep all `melbetor.*` local state when the stored schema version is behind, then stamp
     *  the current version. */
    private fun purgeLegacyStateIfNeeded() {
        // A missing key reads as 0, so a fresh install also passes through the wipe once and then
        // gets stamped.
        if (prefs.getInt(SCHEMA_VERSION_KEY, 0) >= SCHEMA_VERSION) return
        prefs.edit {
            // This also removes the melbetor.section.* versions, so the next sync fetches every
            // section again.
            prefs.all.keys.filter { it.startsWith("melbetor.") }.forEach { remove(it) }
            putInt(SCHEMA_VERSION_KEY, SCHEMA_VERSION)
        }
        // Cached payloads go too, so the cache loads in init find nothing written under an older
        // schema.
        caches.clearAll()
        // Per-install id: wiped with the rest, then re-minted.
        AppInstall.reset()
        AppInstall.stampIfNeeded()
        // Reload the read-state helpers from the wiped prefs.
        InboxReadState.reload()
        NewsReadState.reload()
    }

    private fun sectionKey(section: String) = "melbetor.section.$section"
    private fun sectionVersion(section: String): Int = prefs.getInt(sectionKey(section), 0)
    private fun markSection(section: String, version: Int) = prefs.edit { putInt(sectionKey(section), version) }
    private fun markAllSections(m: Backend.Manifest) = prefs.edit {
        putInt(sectionKey("map"), m.sections.map)
        putInt(sectionKey("program"), m.sections.program)
        putInt(sectionKey("faq"), m.sections.faq)
        putInt(sectionKey("news"), m.sections.news)
        putInt(sectionKey("settings"), m.sections.settings)
        putInt(sectionKey("notifications"), m.sections.notifications)
    }

    // Cache loader inc. decode. Void: a corrupt entry must not take the app down.
    private inline fun <reified T> load(cache: SectionCache, apply: (T) -> Unit) {
        cache.load()?.let { bytes -> json.runCatching { decodeFromString<T>(bytes.decodeToString()) }.getOrNull()?.let(apply) }
    }

    // ── Favorites (local) ──────────────────────────────────────────────
    fun isFavorite(entry: TimetableEntry): Boolean = entry.id in favorites
    fun toggleFavorite(entry: TimetableEntry) {
        favorites = if (entry.id in favorites) favorites - entry.id else favorites + entry.id
        persistFavorites()
    }

    /** An artist is favorited if any of their performances is. Toggling applies to every
     *  performance; the `act.favorite` count fires on add only. */
    fun isFavorite(group: ArtistGroup): Boolean = group.performances.any { it.id in favorites }
    fun toggleFavorite(group: ArtistGroup) {
        // Toggling is all-or-nothing. With two performances of which one is favorited, isFavorite
        // is true and both are removed. With none favorited, both are added.
        val ids = group.performances.map { it.id }.toSet()
        val planned = isFavorite(group)
        favorites = if (planned) favorites - ids else favorites + ids
        // Counted only when favorites are being added.
        if (!planned) Telemetry.count("act.favorite")   // turning favorites ON only
        persistFavorites()
    }

    private fun persistFavorites() {
        prefs.edit { putStringSet(favKey, favorites) }
        favoritesDidChange?.invoke()
    }

    // ── User places (on-device) ─────────────
    fun addUserPlace(name: String, category: UserPlaceCategory, lat: Double, lon: Double): MapPoint {
        // The "u-" prefix plus a random UUID gives each user place its own id.
        val place = UserPlace(id = "u-" + UUID.randomUUID().toString(), name = name, category = category, latitude = lat, longitude = lon)
        userPlaces = userPlaces + place    // persisted; [mapPoints] merges built-in + user-added
        persistUserPlaces()
        return place.asMapPoint
    }

    /** Remove one of your own places and its favorite mark. */
    fun removeUserPlace(id: String) {
        userPlaces = userPlaces.filter { it.id != id }
        favoritePlaces = favoritePlaces - id
        // The favorite mark goes with the place, so favoritePlaces keeps no ids of deleted places.
        persistUserPlaces(); prefs.edit { putStringSet(favPlacesKey, favoritePlaces) }
    }

    fun isFavoritePlace(id: String): Boolean = id in favoritePlaces
    fun toggleFavoritePlace(id: String) {
        favoritePlaces = if (id in favoritePlaces) favoritePlaces - id else favoritePlaces + id
        // Unlike timetable favorites, this does not fire favoritesDidChange.
        prefs.edit { putStringSet(favPlacesKey, favoritePlaces) }
    }

    private fun persistUserPlaces() {
        // An encoding failure is swallowed. The in-memory list keeps the change while prefs keep
        // the previous value.
        runCatching {
            prefs.edit { putString(userPlacesKey, json.encodeToString(userPlaces)) }
        }
    }

    companion object {
        /** Group id of your own places (distinct from any backend group). */
        const val USER_PLACE_GROUP_ID = "cg-mine"

        // Local data schema version; a stored version below this wipes local state.
        private const val SCHEMA_VERSION_KEY = "melbetor.dataSchemaVersion"
        /**
         * Raising this wipes all melbetor.* prefs and caches on the next start.
         */
        private const val SCHEMA_VERSION = 2

        // Decode size in pixels for prefetched images.
        private const val PREFETCH_DECODE_PX = 64
    }
}
