package de.melbetor.festivalapp.data.telemetry

/**
 * Kürzt eine ANR-/Tombstone-Spur auf [cap] Zeichen:
 * - Installationspfade werden zuerst anonymisiert;
 * - bei Überlänge wird die Thread-Gruppe `"main"` nach der Präambel an den
 *   Anfang gestellt, danach der Rest;
 * - der Kürzungsvermerk nennt Auszugs- und Originalgröße; er trägt sich
 *   innerhalb von [cap] mit.
 */
object TraceTrimmer {

    const val DEFAULT_CAP = 64 * 1024

    private const val MARKER_BUDGET = 64

    fun trim(raw: String, cap: Int = DEFAULT_CAP): String {
        if (raw.isBlank()) return ""
        val anonymized = anonymizeInstallPaths(raw)
        // Length is checked after anonymizing, because the placeholder changes it.
        if (anonymized.length <= cap) return anonymized
        // A cap this small leaves no room for the note, so the text is cut without one.
        if (cap <= MARKER_BUDGET) return anonymized.take(cap)
        // With the default cap this leaves 65_536 - 64 = 65_472 characters for content.
        val budget = cap - MARKER_BUDGET
        val candidate = reorder(anonymized)?.let { join(it, budget) } ?: anonymized.take(budget)
        // The final take(cap) keeps the result within cap even if the note grows past its
        // 64-character reserve.
        return (candidate.trimEnd() + "\n… gekürzt (" + size(candidate.length) + " von " + size(anonymized.length) + ")")
            .take(cap)
    }

    /**
     * Ersetzt die zufälligen Anteile von Installationspfaden unter `/data/app`
     * durch einen festen Platzhalter; der Paketname bleibt erhalten.
     */
    private fun anonymizeInstallPaths(raw: String): String =
        INSTALL_PATH.replace(raw) { m ->
            val randomSegment = if (m.groupValues[1].isEmpty()) "" else "~~$INSTALL_PLACEHOLDER~~/"
            "/data/app/$randomSegment${m.groupValues[2]}-$INSTALL_PLACEHOLDER"
        }

    private val INSTALL_PATH = Regex("""/data/app/(~~[A-Za-z0-9_=+-]+~~/)?([A-Za-z0-9_.]+)-[A-Za-z0-9_=+-]+""")
    private const val INSTALL_PLACEHOLDER = "<anonym>"

    /** Gruppiert nach Threadzettel; `null` = keine `"main"`-Gruppe → abschneiden. */
    private fun reorder(text: String): List<String>? {
        val preamble = StringBuilder()
        val threads = mutableListOf<StringBuilder>()
        var current: StringBuilder? = null
        text.lineSequence().forEach { line ->
            if (line.startsWith("\"")) {
                current = StringBuilder().also { threads += it }
            }
            (current ?: preamble).append(line).append('\n')
        }
        val main = threads.indexOfFirst { it.startsWith("\"main\"") }
        if (main < 0) return null
        val chunks = mutableListOf<String>()
        if (preamble.isNotBlank()) chunks += preamble.toString()
        chunks += threads[main].toString()
        // The remaining threads keep their original order after main.
        threads.forEachIndexed { index, thread -> if (index != main) chunks += thread.toString() }
        return chunks
    }

    /** Setzt Teile hintereinander, kappt auf [budget]. */
    private fun join(chunks: List<String>, budget: Int): String {
        val out = StringBuilder()
        for (chunk in chunks) {
            val room = budget - out.length
            if (room <= 0) break
            // A chunk that does not fit is cut to fill the budget exactly; all later chunks are
            // dropped.
            out.append(if (chunk.length <= room) chunk else chunk.take(room))
        }
        return out.toString()
    }

    private fun size(chars: Int): String =
        if (chars >= 1024) "${chars / 1024} KB" else "$chars Zeichen"
}
