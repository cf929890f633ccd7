package de.melbetor.festivalapp.util

import java.time.Duration
import java.time.Instant

/**
 * Single place "now" is read from: the real clock shifted by an offset.
 */
object DebugClock {

    /** Added to the real time; [Duration.ZERO] means follow the real time. */
    private var offset: Duration = Duration.ZERO

    /**
     * The offset is never changed here, so this always returns the real time.
     */
    fun now(): Instant {
        return Instant.now().plus(offset)
    }

    /** Has no effect in this build; the real clock stays in use. */
    fun applySimulatedNow(raw: String?) {
    }
}
