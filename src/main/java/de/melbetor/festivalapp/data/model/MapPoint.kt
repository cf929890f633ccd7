/*
 * Holds one festival map location and derives display values from it: first category, non-null
 * hours, coordinate, tint, title and symbol name. A set user category marks the place as
 * user-added and overrides colour, title and symbol; otherwise the group decides, and the symbol
 * is chosen by matching the lowercased name against keywords per group.
 */
package de.melbetor.festivalapp.data.model

/** Ein Punkt auf der Festivalkarte. */
data class MapPoint(
    val id: String,
    val code: String,
    val name: String,
    val group: POIGroup,
    val info: String,
    val latitude: Double,
    val longitude: Double,
    val stageId: String? = null,
    val openingHours: List<OpeningHours>? = null,
    val areaId: String? = null,
    val categoryIds: List<String> = emptyList(),
    /** Gesetzt bei nutzer-eigenen Orten. */
    val userCategory: UserPlaceCategory? = null,
) {
    /**
     * Only the first entry counts as the primary category; null when the list is empty.
     */
    val categoryId: String? get() = categoryIds.firstOrNull()
    /**
     * Null opening hours read as an empty list, so callers need no null check.
     */
    val hoursEntries: List<OpeningHours> get() = openingHours.orEmpty()
    val coordinate: LatLon get() = LatLon(latitude, longitude)
    val isUserAdded: Boolean get() = userCategory != null

    /** Farbe der Nutzerkategorie, sonst die der Gruppe. */
    val tintHex: Long
        get() = userCategory?.colorHex ?: group.colorHex

    val categoryTitle: String
        get() = userCategory?.title ?: group.title

    /** Symbolname, kategorie- oder namenabhängig. */
    val icon: String
        get() {
            // A user category returns its symbol at once and skips all name matching.
            userCategory?.let { return it.symbol }
            // Lowercasing makes the checks case-insensitive, e.g. "Seebühne Nord" matches
            // "seebühne".
            val key = name.lowercase()
            return when (group) {
                // Branches are tried top to bottom and the first match wins, so a name with both
                // "wald" and "elektro" gets "headphones".
                POIGroup.stage -> when {
                    key.contains("seebühne") -> "water.waves"
                    key.contains("elektro") -> "headphones"
                    key.contains("wein") -> "wineglass.fill"
                    key.contains("kleinkunst") -> "theatermasks.fill"
                    key.contains("wald") -> "tree.fill"
                    key.contains("cantus") || key.contains("nvv") -> "tram.fill"
                    key.contains("innenstadt") || key.contains("obermarkt") -> "building.2.fill"
                    key.contains("oase") -> "leaf.fill"
                    key.contains("e-werk") -> "bolt.fill"
                    key.contains("spielfeld") -> "sportscourt.fill"
                    else -> "music.mic"
                }
                POIGroup.emergency -> when {
                    key.contains("feuer") -> "flame.fill"
                    key.contains("dlrg") -> "lifepreserver"
                    key.contains("klinik") -> "cross.case.fill"
                    else -> "cross.fill"
                }
                POIGroup.info -> when {
                    key.contains("check-in") -> "ticket.fill"
                    else -> "info.circle.fill"
                }
                POIGroup.stormSafe -> when {
                    key.contains("parkhaus") -> "parkingsign"
                    else -> "house.fill"
                }
                POIGroup.service -> when {
                    listOf("super", "tegut", "lidl", "edeka", "aldi").any { key.contains(it) } -> "cart.fill"
                    // The "dm " key has a trailing space, so it only matches when a space follows
                    // those letters.
                    listOf("drogerie", "rossmann", "dm ").any { key.contains(it) } -> "bag.fill"
                    key.contains("bank") -> "eurosign.circle.fill"
                    else -> "bag.fill"
                }
            }
        }
}
