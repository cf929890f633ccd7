package de.melbetor.festivalapp.data.telemetry

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

import de.melbetor.festivalapp.data.backend.ApiClient
import de.melbetor.festivalapp.data.model.Festival

import java.io.File
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * On-device telemetry buffer. It makes no network call from the critical path:
 * [count] only adds to a per-day counter; [flush] uploads the accumulated
 * counts later, in one request with no device/session identifiers (only the
 * platform and app version). Diagnostics are a separate [flushDiagnostics]
 * step: crash files from [diagnosticsDir] plus exits recovered by
 * [ExitInfoCollector].
 *
 * Counts are additive SharedPreferences integers (not one row per event), so
 * storage grows with the number of distinct (day, name) pairs. Diagnostics are
 * capped at [MAX_DIAGNOSTICS] per upload.
 */
object Telemetry {
    private const val ENABLED_KEY = "melbetor.telemetryEnabled"
    // Last-seen watermark for exit-info scanning.
    private const val EXIT_WATERMARK_KEY = "melbetor.telemetryExitWatermark"
    private const val PENDING_PREFIX = "melbetor.telemetry."
    private const val MAX_DIAGNOSTICS = 10

    private var prefs: SharedPreferences? = null
    private var appContext: Context? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val flushInFlight = AtomicBoolean(false)
    private val diagnosticsInFlight = AtomicBoolean(false)
    private val dayFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(Festival.zone)

    fun initialize(context: Context) {
        appContext = context.applicationContext
        prefs = context.applicationContext.getSharedPreferences("melbetor", Context.MODE_PRIVATE)
    }

    internal fun diagnosticsDir(context: Context): File =
        File(context.cacheDir, "TelemetryDiagnostics")

    /**
     * Telemetry counts as enabled when it has not been initialized or the key was never set.
     */
    fun isEnabled(): Boolean = prefs?.getBoolean(ENABLED_KEY, true) ?: true

    fun setEnabled(value: Boolean) {
        prefs?.edit { putBoolean(ENABLED_KEY, value) }
        if (value) {
            // Opting back in: start watching exits from now on.
            advanceWatermark(System.currentTimeMillis())
        } else {
            // Opting out: drop everything already buffered.
            discardPending()
        }
    }

    /** Advances the last-seen exit watermark, never moving it backward. */
    @Synchronized
    internal fun advanceWatermark(to: Long) {
        val prefs = this.prefs ?: return
        val current = prefs.getLong(EXIT_WATERMARK_KEY, -1L)
        // The update is strictly forward-only. Equal or older values are ignored.
        if (to > current) prefs.edit { putLong(EXIT_WATERMARK_KEY, to) }
    }

    /** Record one telemetry event (near-zero overhead; no network). */
    @Synchronized
    fun count(name: String) {
        if (!isEnabled()) return
        val prefs = prefs ?: return
        // Days are taken in Festival.zone, not the device zone, so buckets follow the festival
        // calendar.
        val day = dayFormatter.format(ZonedDateTime.now())
        val key = "$PENDING_PREFIX$day.$name"
        prefs.edit { putInt(key, prefs.getInt(key, 0) + 1) }
    }

    /** Drop every pending count bucket plus any buffered (unsent) crash
     * diagnostic from disk. */
    private fun discardPending() {
        val prefs = prefs ?: return
        prefs.edit {
            // Keys come from a snapshot of prefs.all, and the removals are applied in one commit.
            prefs.all.keys.filter { it.startsWith(PENDING_PREFIX) }.forEach { remove(it) }
        }
        // Move the watermark past what was just discarded.
        advanceWatermark(System.currentTimeMillis())
        // Buffered crash files are deleted too, so opting out leaves nothing to upload.
        appContext?.let { diagnosticsDir(it).deleteRecursively() }
    }

    /** Upload the accumulated counts, clearing ONLY what was sent. Best-effort. */
    fun flush() {
        if (!isEnabled()) return
        val prefs = prefs ?: return
        // The flag is cleared in invokeOnCompletion, so it also resets after the empty-pending
        // return and after a failed post.
        if (!flushInFlight.compareAndSet(false, true)) return
        scope.launch {
            val pending = prefs.all
                .filterKeys { it.startsWith(PENDING_PREFIX) }
                .mapNotNull { (key, value) ->
                    val n = value as? Int ?: return@mapNotNull null
                    val rest = key.removePrefix(PENDING_PREFIX)
                    // The day part uses the "yyyy-MM-dd" pattern, which has no dot, so the first
                    // dot ends the day and the name may itself contain dots. Keys with no day part
                    // are skipped and stay stored.
                    val dot = rest.indexOf('.')
                    if (dot <= 0) null else Triple(key, rest.substring(0, dot) to rest.substring(dot + 1), n)
                }
            if (pending.isEmpty()) return@launch
            // At most 100 buckets per request; the rest wait for a later flush.
            val batch = pending.take(100)
            val payload = buildJsonObject {
                put("platform", "android")
                put("appVersion", "1.0.0")
                put("events", buildJsonArray {
                    batch.forEach { (_, dayName, count) ->
                        add(buildJsonObject {
                            put("day", dayName.first)
                            put("name", dayName.second)
                            put("count", count)
                        })
                    }
                })
            }
            val sent = runCatching {
                ApiClient.postJson("/api/telemetry/events", payload.toString())
            }.isSuccess
            // Under the same lock as count, so an increment meanwhile is neither lost nor sent twice.
            if (sent) synchronized(Telemetry) {
                prefs.edit {
                    batch.forEach { (key, _, count) ->
                        val remaining = prefs.getInt(key, 0) - count
                        if (remaining > 0) putInt(key, remaining) else remove(key)
                    }
                }
            }
        }.invokeOnCompletion { flushInFlight.set(false) }
    }

    /**
     * Upload pending diagnostics: crash files in [diagnosticsDir] plus anything
     * recovered by [ExitInfoCollector]. Files are only deleted after a
     * successful upload, so a failed upload retries next time. The exit-info
     * watermark is advanced only over what was uploaded or suppressed.
     */
    fun flushDiagnostics() {
        if (!isEnabled()) return
        val context = appContext ?: return
        val prefs = prefs ?: return
        val watermark = prefs.getLong(EXIT_WATERMARK_KEY, -1L)
        // The -1 default means no watermark is stored yet, so older exits are never replayed on
        // first use.
        if (watermark < 0L) {
            // No watermark yet: start watching from now instead of replaying.
            advanceWatermark(System.currentTimeMillis())
            return
        }
        if (!diagnosticsInFlight.compareAndSet(false, true)) return
        scope.launch {
            val handlerFiles = readHandlerFiles(context)
            val scan = ExitInfoCollector.collect(
                context,
                watermark,
                handlerFiles.map { it.second.occurredAt },
            )
            // Handler entries carry their File and exit-info entries carry null. That null tells
            // them apart when deleting files and advancing the watermark. Sorting by occurredAt
            // sends the oldest first.
            val all = (handlerFiles + scan.diagnostics.map { null to it })
                .sortedBy { it.second.occurredAt }
            // At most MAX_DIAGNOSTICS go out per upload; the oldest exit-info
            // entry left behind bounds how far the watermark may advance.
            val batch = all.take(MAX_DIAGNOSTICS)
            // This is the first exit-info entry that did not fit in the batch. The watermark must
            // stay below it so the next scan still finds it. For example, with 12 entries and the
            // 12th an exit at t=500, coveredUpTo is capped below 500.
            val overflowMarkerOccurredAt: Long? =
                all.drop(MAX_DIAGNOSTICS).firstOrNull { it.first == null }?.second?.occurredAt
            if (batch.isEmpty()) return@launch

            val payload = buildJsonObject {
                put("platform", "android")
                put("appVersion", "1.0.0")
                put("diagnostics", buildJsonArray {
                    batch.forEach { (_, diag) ->
                        add(buildJsonObject {
                            put("kind", diag.kind)
                            put("payload", diag.payload)
                        })
                    }
                })
            }
            val sent = runCatching {
                ApiClient.postJson("/api/telemetry/diagnostics", payload.toString())
            }.isSuccess
            if (sent) {
                // Exit-info entries have no file, so only handler files are deleted.
                batch.forEach { (file, _) -> file?.delete() }
                // Advance over exit-info entries sent or suppressed, staying
                // below the first one left behind.
                val coveredInIndividualBatch = batch.filter { it.first == null }.map { it.second.occurredAt }
                // Suppressed exits count as covered even though they were not uploaded.
                val coveredUpTo = (coveredInIndividualBatch + scan.suppressed)
                    .filter { overflowMarkerOccurredAt == null || it < overflowMarkerOccurredAt }
                    .maxOrNull()
                if (coveredUpTo != null) advanceWatermark(coveredUpTo)
            }
        }.invokeOnCompletion { diagnosticsInFlight.set(false) }
    }

    /** Reads every `crash-<ts>.json` in [diagnosticsDir]. Any file that can't be
     * parsed is deleted rather than retried forever. */
    internal fun readHandlerFiles(context: Context): List<Pair<File, Diagnostic>> {
        val dir = diagnosticsDir(context)
        // A missing directory gives null, which is treated as no files.
        val files = dir.listFiles()?.sortedBy { it.name }.orEmpty()
        return files.mapNotNull { file ->
            val nameParts = file.name.removeSuffix(".json").split('-', limit = 3)
            val kind = nameParts.getOrNull(0)
            val occurredAt = nameParts.getOrNull(1)?.toLongOrNull()
            val payload = try {
                Json.parseToJsonElement(file.readText()) as? JsonObject
            } catch (_: Throwable) {
                null
            }
            if (kind == "crash" && occurredAt != null && payload != null) {
                file to Diagnostic(kind, occurredAt, payload)
            } else {
                file.delete()
                null
            }
        }
    }

}
