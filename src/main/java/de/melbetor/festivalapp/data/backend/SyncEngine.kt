package de.melbetor.festivalapp.data.backend

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import de.melbetor.festivalapp.data.FestivalStore
import java.time.Instant
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Refresh pump for Melbetor data.
 *
 * Every install owns a stable pseudo-random phase inside the current poll window; all polling happens
 * on that phase, with extra jitter and failure back-off on top.
 */
object SyncEngine {

    private const val INSTALL_KEY = "melbetor.installPhase"
    private var prefs: SharedPreferences? = null

    private val DEFAULT_POLL = Backend.Manifest.Poll(60.0, 20.0)
    private var poll: Backend.Manifest.Poll = DEFAULT_POLL
    private const val MAXIMUM_BACKOFF = 15.0 * 60.0
    private const val MINIMUM_SPACING = 20.0

    private var pump: Job? = null
    private var inFlight: Deferred<Boolean>? = null
    private var lastAttempt: Instant? = null
    private var consecutiveFailures = 0

    /** Time of the last successful sync, observable by Compose. */
    var lastSyncedAt: Instant? by mutableStateOf(null)
        private set

    fun initialize(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("melbetor", Context.MODE_PRIVATE)
    }

    fun start(scope: CoroutineScope, store: FestivalStore) {
        if (pump?.isActive == true) return
        pump = scope.launch {
            syncNow(scope, store)
            while (isActive) {
                delay((nextDelay() * 1000).toLong())
                if (!isActive) break
                syncNow(scope, store)
            }
        }
    }

    fun stop() {
        pump?.cancel()
        pump = null
    }

    /**
     * Refresh now unless a refresh is already running. Returns whether the store reported a change.
     * [immediate] bypasses the spacing check.
     */
    suspend fun syncNow(scope: CoroutineScope, store: FestivalStore, immediate: Boolean = false): Boolean {
        // Concurrent callers share the running refresh's result instead of starting a second one.
        inFlight?.let { running -> return running.await() }

        if (!immediate) {
            lastAttempt?.let { last ->
                val spacing = (Instant.now().toEpochMilli() - last.toEpochMilli()) / 1000.0
                // A skipped attempt reports false, the same as "no change".
                if (spacing < MINIMUM_SPACING) return false
            }
        }

        val task = scope.async { store.refreshIfChanged() }
        inFlight = task
        lastAttempt = Instant.now()
        // A thrown refresh counts as no change. The failure count is only updated through
        // recordOutcome.
        val changed = runCatching { task.await() }.getOrDefault(false)
        inFlight = null
        return changed
    }

    /** Feed the result back in: success resets the failure count, failure lengthens the interval. */
    fun recordOutcome(succeeded: Boolean, poll: Backend.Manifest.Poll?) {
        poll?.let { this.poll = it }
        if (succeeded) {
            consecutiveFailures = 0
            lastSyncedAt = Instant.now()
        } else {
            // The cap of 12 bounds the exponent. With after = 60 the 900 s ceiling is already
            // reached at 4 failures (60 × 16 = 960).
            consecutiveFailures = min(consecutiveFailures + 1, 12)
        }
    }

    fun restoreLastSynced(at: Instant?) {
        if (lastSyncedAt == null) lastSyncedAt = at
    }

    /** Back-off after failures, otherwise the next slot of this install; jitter on top. */
    internal fun nextDelay(): Double {
        if (consecutiveFailures > 0) {
            // Example: after = 60 and 3 failures gives 60 × 2³ = 480 s, plus jitter.
            val backoff = min(poll.after * 2.0.pow(consecutiveFailures.toDouble()), MAXIMUM_BACKOFF)
            // Jitter range is at least 1 s, so nextDouble never gets an empty range, which would
            // throw.
            return backoff + Random.nextDouble(0.0, max(poll.jitter, 1.0))
        }
        return delayToNextSlot() + Random.nextDouble(0.0, max(poll.jitter, 1.0))
    }

    /** Slot pinned to this install's phase: windows are identical for everyone, start points are not. */
    private fun delayToNextSlot(): Double {
        // A floor of 10 s keeps a tiny or zero poll.after from making slots collapse.
        val interval = max(poll.after, 10.0)
        val offset = installFraction() * interval
        val now = System.currentTimeMillis() / 1000.0
        // Example: interval 60, fraction 0.25 gives offset 15. At now = 1000, lastSlot = floor(985
        // / 60) × 60 + 15 = 975, so the delay is 35 s.
        val lastSlot = floor((now - offset) / interval) * interval + offset
        // At least 1 s, so the pump loop never spins.
        return max(lastSlot + interval - now, 1.0)
    }

    /**
     * Stable 0...1 for this install, generated once and kept.
     */
    private fun installFraction(): Double {
        // Before initialize, every install uses phase 0, the window start.
        val prefs = prefs ?: return 0.0
        // -1 marks "never stored", since stored fractions are in [0, 1).
        val stored = prefs.getFloat(INSTALL_KEY, -1f)
        if (stored >= 0f) return stored.toDouble()

        val fraction = Random.nextDouble(0.0, 1.0)
        prefs.edit { putFloat(INSTALL_KEY, fraction.toFloat()) }
        return fraction
    }
}
