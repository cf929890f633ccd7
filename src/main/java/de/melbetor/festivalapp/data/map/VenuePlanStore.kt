package de.melbetor.festivalapp.data.map

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.edit
import de.melbetor.festivalapp.data.backend.ApiClient
import java.io.File
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable

/**
 * Owns the venue plan (festival map) and its disk cache.
 *
 * Two-phase pattern:
 * 1. **Phase 1 (synchronous):** load from disk cache or bundle asset, exposed as
 *    Compose state for instant render on app launch.
 * 2. **Phase 2 (background):** version-check the backend, download if changed,
 *    replace on disk and in memory.
 *
 * Call [initialize] once, then [ensureFresh] in a background coroutine.
 */
object VenuePlanStore {
    private const val ASSET_NAME = "venue-vector.json"
    private const val SYNCED_AT_KEY = "melbetor.venuePlanSyncedAt"

    private var appContext: Context? = null
    private var prefs: SharedPreferences? = null

    private val planState = mutableStateOf<VenuePlan?>(null)
    var plan: VenuePlan? get() = planState.value
    private set(value) { planState.value = value }

    private val syncedAtState = mutableStateOf<Instant?>(null)
    var syncedAt: Instant? get() = syncedAtState.value
    private set(value) { syncedAtState.value = value }

    private fun planFile(): File? {
        val ctx = appContext ?: return null
        val dir = File(ctx.filesDir, "venue-plan")
        dir.mkdirs()
        return File(dir, ASSET_NAME)
    }

    /**
     * Cache-first load.
     *
     * Shows the last downloaded plan immediately; falls back to the
     * bundled asset when there is no usable cached copy.
     */
    fun initialize(context: Context) {
        appContext = context.applicationContext
        prefs = context.applicationContext.getSharedPreferences("melbetor", Context.MODE_PRIVATE)

        // Synchronously read cached timestamp.
        prefs?.let { p ->
            val raw = p.getLong(SYNCED_AT_KEY, 0L)
            // A stored 0 is the default for a missing key, so it means never synced and leaves
            // syncedAt null.
            if (raw > 0L) {
                syncedAt = Instant.ofEpochMilli(raw)
            }
        }

        // Phase 1: load from disk cache or bundle asset.
        plan = planFile()?.takeIf { it.exists() }?.let { file ->
            runCatching { VenuePlan.decode(file.readBytes()) }.getOrNull()
        }
            ?: runCatching {
                // Reached when there is no cached file or it fails to decode; any error opening or
                // decoding the bundled asset leaves plan null.
                appContext?.assets?.open(ASSET_NAME)?.use { stream ->
                    VenuePlan.decode(stream.readBytes())
                }
            }.getOrNull()
    }

    /**
     * Background freshness check.
     *
     * Uses [planVersion] if given, otherwise fetches `/api/venue-plan/version`.
     * Downloads the full plan when that version differs from the current plan
     * or no cached file exists.
     */
    suspend fun ensureFresh(planVersion: String? = null) {
        // If no version was passed and the fetch or parse fails, return without downloading so the
        // current plan stays.
        val latest = planVersion ?: runCatching {
            val data = ApiClient.getData("/api/venue-plan/version")
            val info = ApiClient.json.decodeFromString<PlanVersion>(data.decodeToString())
            info.version
        }.getOrNull() ?: return

        // A matching version still downloads when no cached file exists, as happens when the plan
        // came from the bundled asset.
        if (latest == plan?.version) {
            val cached = planFile()
            if (cached != null && cached.exists()) return
        }
        // Download errors are swallowed; plan and syncedAt keep their previous values.
        runCatching { download() }
    }

    /**
     * Full plan download. Returns the byte size of the plan JSON.
     */
    suspend fun download(): Int {
        val data = ApiClient.getData("/api/venue-plan")
        // Decoding before any write means a payload that fails to decode throws before the disk
        // cache or memory changes.
        val fresh = withContext(Dispatchers.Default) { VenuePlan.decode(data) }
        // Persist to disk cache.
        runCatching { planFile()?.writeBytes(data) }
        plan = fresh
        syncedAt = Instant.now()
        prefs?.edit {
            putLong(SYNCED_AT_KEY, syncedAt!!.toEpochMilli())
        }
        return data.size
    }

    /**
     * A response without a version field decodes to an empty string, which is then compared like
     * any other version.
     */
    @Serializable
    private data class PlanVersion(val version: String = "")
}
