/*
 * Keeps one section's raw bytes in its own file under filesDir. Writes go to a temp file that is
 * renamed over the target. save, load and clear swallow all errors, and load returns null when the
 * file is missing or unreadable.
 */
package de.melbetor.festivalapp.data.backend

import android.content.Context

import java.io.File

/**
 * Cache einer einzelnen Festival-Sektion (eine Datei pro Sektion).
 */
class SectionCache(private val context: Context, val section: String) {

    private val file: File
        get() = File(context.filesDir, "melbetor-section-$section-v1.json")

    fun save(data: ByteArray) {
        // Best effort — Fehler beim Schreiben werden verschluckt
        runCatching {
            val tmp = File(context.filesDir, "melbetor-section-$section-v1.json.tmp")
            tmp.writeBytes(data)
            // If the rename fails, the data is written straight to the target and the temp file is
            // removed.
            if (!tmp.renameTo(file)) {
                file.writeBytes(data)
                tmp.delete()
            }
        }
    }

    fun load(): ByteArray? = runCatching {
        if (file.exists()) file.readBytes() else null
    }.getOrNull()

    fun clear() {
        runCatching { file.delete() }
    }
}
