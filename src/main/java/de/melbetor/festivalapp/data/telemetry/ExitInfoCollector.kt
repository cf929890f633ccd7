package de.melbetor.festivalapp.data.telemetry

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build

/**
 * Durchsucht [ActivityManager.getHistoricalProcessExitReasons] (API 30+) nach
 * Beendigungen seit `sinceMs`. Crashes, die zeitlich zu einem Eintrag des
 * eigenen Handlers passen, werden nicht als Diagnose übernommen, sondern nur
 * als unterdrückt gemeldet, damit derselbe Absturz nicht doppelt erscheint.
 */
object ExitInfoCollector {

    private const val MAX_EXITS = 16

    private val EMPTY = ExitScan(emptyList(), emptyList())

    fun collect(context: Context, sinceMs: Long, handlerTimestamps: List<Long>): ExitScan {
        // ApplicationExitInfo and getHistoricalProcessExitReasons exist only from API 30.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return EMPTY
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return EMPTY
        val exits = runCatching {
            // A pid of 0 covers all of the package's processes; the platform lists newest first,
            // so exits beyond 16 are never seen.
            am.getHistoricalProcessExitReasons(context.packageName, 0, MAX_EXITS)
        }.getOrElse { return EMPTY }

        val diagnostics = mutableListOf<Diagnostic>()
        val suppressed = mutableListOf<Long>()
        // Strictly after sinceMs, so an exit exactly at the boundary is not counted again.
        exits
            .filter { it.timestamp > sinceMs }
            .forEach { info ->
                val kind = classifyReason(info.reason) ?: return@forEach
                // Only Java crashes are suppressed; native crashes and ANRs never pass through the
                // uncaught-exception handler.
                if (info.reason == ApplicationExitInfo.REASON_CRASH &&
                    isSupersededByHandler(info.timestamp, handlerTimestamps)
                ) {
                    suppressed += info.timestamp
                    return@forEach
                }
                diagnostics += Diagnostic(
                    kind = kind,
                    occurredAt = info.timestamp,
                    payload = diagnosticPayload(
                        occurredAt = info.timestamp,
                        source = "exit-info",
                        reason = reasonName(info.reason),
                        thread = null,
                        description = info.description,
                        stack = readTrace(info),
                    ),
                )
            }
        // Sorted because the platform delivers newest first, while ExitScan promises oldest first.
        return ExitScan(diagnostics.sortedBy { it.occurredAt }, suppressed)
    }

    /**
     * Liest die Spur nur bei ANR und nativem Crash und kürzt sie über
     * [TraceTrimmer]; fehlt die Spur oder scheitert das Lesen, ergibt das `null`.
     */
    private fun readTrace(info: ApplicationExitInfo): String? {
        // Traces are read only for these two reasons; all others give null.
        if (info.reason != ApplicationExitInfo.REASON_ANR &&
            info.reason != ApplicationExitInfo.REASON_CRASH_NATIVE
        ) return null
        return runCatching {
            info.traceInputStream?.bufferedReader()?.use { reader ->
                TraceTrimmer.trim(reader.readText())
            }
        }.getOrNull()
    }
}
