/*
 * Classifies map areas into three kinds; exhaustive when expressions give each its fill colour,
 * opacity, German title and symbol name, so a new constant must be handled in every property.
 */
package de.melbetor.festivalapp.data.model

enum class AreaType {
    camping, parking, stageArea;

    /** Füllfarbe als 0xRRGGBB. */
    val colorHex: Long
        get() = when (this) {
            camping -> 0x2E9E5B
            parking -> 0x5E7CA8
            stageArea -> 0xE01B29
        }

    val fillOpacity: Float
        get() = when (this) {
            camping, parking -> 0.24f
            stageArea -> 0.28f
        }

    val title: String
        get() = when (this) {
            camping -> "Camping"
            parking -> "Parken"
            stageArea -> "Festivalgelände"
        }

    val symbol: String
        get() = when (this) {
            camping -> "tent.fill"
            parking -> "parkingsign"
            stageArea -> "music.mic"
        }

    /**
     * Name match is case-sensitive, so "Camping" falls back to stageArea like any unknown value.
     */
    companion object {
        /** Unbekannte Werte fallen auf `stageArea` zurück. */
        fun from(raw: String): AreaType = values().firstOrNull { it.name == raw } ?: stageArea
    }
}
