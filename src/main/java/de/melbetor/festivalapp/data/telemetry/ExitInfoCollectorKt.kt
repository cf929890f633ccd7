package de.melbetor.festivalapp.data.telemetry

import kotlin.math.abs

/** Ordnet einen Beendigungsgrund einer Diagnoseart zu; `null` = wird nicht erfasst. */
internal fun classifyReason(reason: Int): String? = when (reason) {
    android.app.ApplicationExitInfo.REASON_LOW_MEMORY -> "low-memory"
    android.app.ApplicationExitInfo.REASON_CRASH -> "crash"
    android.app.ApplicationExitInfo.REASON_CRASH_NATIVE -> "crash-native"
    android.app.ApplicationExitInfo.REASON_ANR -> "hang"
    // Excessive resource usage is reported under the kind "cpu-exception".
    android.app.ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "cpu-exception"
    else -> null
}

/** Sprechender Grundname für den Datensatz (nah an der ApplicationExitInfo-Vokabel). */
internal fun reasonName(reason: Int): String = when (reason) {
    android.app.ApplicationExitInfo.REASON_LOW_MEMORY -> "REASON_LOW_MEMORY"
    android.app.ApplicationExitInfo.REASON_CRASH -> "REASON_CRASH"
    android.app.ApplicationExitInfo.REASON_CRASH_NATIVE -> "REASON_CRASH_NATIVE"
    android.app.ApplicationExitInfo.REASON_ANR -> "REASON_ANR"
    android.app.ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "REASON_EXCESSIVE_RESOURCE_USAGE"
    else -> "REASON_$reason"
}

/**
 * Ob ein Eintrag des eigenen Handlers höchstens [windowMs] vom
 * Beendigungszeitpunkt [exitMs] entfernt liegt.
 */
internal fun isSupersededByHandler(
    exitMs: Long,
    handlerTimestamps: List<Long>,
    windowMs: Long = 10_000,
): Boolean = handlerTimestamps.any { abs(it - exitMs) <= windowMs }
