package de.melbetor.festivalapp.data.telemetry

import android.content.Context
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.util.UUID
import kotlin.system.exitProcess

/**
 * Standard-Handler für nicht abgefangene Ausnahmen: Bei aktivierter Telemetrie
 * schreibt er einen Crash-Datensatz ins Diagnoseverzeichnis und reicht danach
 * an den vorherigen Handler weiter. Fehlt dieser oder scheitert er, wird der
 * Prozess beendet.
 */
internal object CrashHandler {

    private const val MAX_STACK = 64 * 1024 // Obergrenze für den gespeicherten Stack

    fun install(context: Context) {
        // The application context is held because the handler stays installed for the whole
        // process.
        val appContext = context.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                // Telemetry is checked at crash time, so turning it off after install still takes
                // effect.
                if (Telemetry.isEnabled()) write(appContext, thread, error)
            } catch (e: Throwable) {
                // Spurensicherung scheiterte still — egal, der Crash geht trotzdem durch.
            }
            // Delegation runs even when writing failed, so the crash still reaches the earlier
            // handler or ends the process.
            try {
                if (previous != null) {
                    previous.uncaughtException(thread, error)
                } else {
                    killProcess()
                }
            } catch (e: Throwable) {
                // If the earlier handler throws, the process is still ended.
                killProcess()
            }
        }
    }

    private fun write(context: Context, thread: Thread, error: Throwable) {
        val now = System.currentTimeMillis()
        val writer = StringWriter()
        error.printStackTrace(PrintWriter(writer))
        val payload = diagnosticPayload(
            occurredAt = now,
            source = "handler",
            reason = "REASON_CRASH",
            thread = thread.name,
            description = error.javaClass.name + ": " + (error.message ?: ""),
            stack = writer.toString().take(MAX_STACK),
        )
        val dir = Telemetry.diagnosticsDir(context).apply { mkdirs() }
        // A random UUID is added to the timestamp so two crashes in the same millisecond never
        // overwrite each other's file.
        File(dir, "crash-$now-${UUID.randomUUID()}.json").writeText(payload.toString())
    }

    private fun killProcess() {
        try {
            android.os.Process.killProcess(android.os.Process.myPid())
        } catch (e: Throwable) {
            // ignoriert; exitProcess beendet den Prozess trotzdem
        }
        // Reached only if killProcess returned or threw; exitProcess then ends the process.
        exitProcess(10)
    }
}
