package de.melbetor.festivalapp.data.telemetry

/**
 * suppressed is not sorted; it keeps the platform's newest-first order.
 */
data class ExitScan(
    /** Zu spoolende Ergebnisse, älteste zuerst. */
    val diagnostics: List<Diagnostic>,
    /** Zeitstempel der Crashes, die schon der eigene Handler erfasst hat. */
    val suppressed: List<Long>,
)
