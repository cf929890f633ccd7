/*
 * Fixed set of point-of-interest groups, each mapped to a display title, a symbol name and an RGB
 * colour; from turns stored text back into a group.
 */
package de.melbetor.festivalapp.data.model

enum class POIGroup {
    stage,
    emergency,
    stormSafe,
    service,
    info;

    val title: String
        get() = when (this) {
            stage -> "Bühnen & Spielorte"
            emergency -> "Notfälle"
            stormSafe -> "Sichere Orte bei Gewitter"
            service -> "Dienstleistungen"
            info -> "Bändchen & Infos"
        }

    val symbol: String
        get() = when (this) {
            stage -> "music.mic"
            emergency -> "cross.case.fill"
            stormSafe -> "house.fill"
            service -> "bag.fill"
            info -> "info.circle.fill"
        }

    /**
     * 24-bit RGB values with no alpha bits set.
     */
    val colorHex: Long
        get() = when (this) {
            stage -> 0xE01B29L
            emergency -> 0xFF3B30L
            stormSafe -> 0x5E7CA8L
            service -> 0x9B3A4AL
            info -> 0x6F7B82L
        }

    companion object {
        /**
         * Matches the exact, case-sensitive enum name; unknown or differently cased text falls
         * back to info instead of throwing.
         */
        fun from(raw: String): POIGroup =
            entries.firstOrNull { it.name == raw } ?: info
    }
}
