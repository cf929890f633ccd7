package de.melbetor.festivalapp.data.model

import kotlinx.serialization.Serializable

/** Types of user places. Each carries its own display design. */
@Serializable
enum class UserPlaceCategory {
    /**
     * Constant names are the serialized form and also build categoryId, so renaming one breaks
     * stored places and the reverse lookup.
     */
    ownCamp,       // Unser Camp
    friendsCamp,   // Camp von Freunden
    car,           // Unser Auto
    meetingPoint,  // Treffpunkt
    other,         // Sonstiges
    ;

    /** Display name in the UI. */
    val title: String
        get() = when (this) {
            ownCamp -> "Eigenes Camp"
            friendsCamp -> "Freunde-Camp"
            car -> "Auto / Parkplatz"
            meetingPoint -> "Treffpunkt"
            other -> "Sonstiges"
        }

    /** Symbol name for the marker icon. */
    val symbol: String
        get() = when (this) {
            ownCamp -> "tent.fill"
            friendsCamp -> "person.2.fill"
            car -> "car.fill"
            meetingPoint -> "flag.fill"
            other -> "mappin"
        }

    /** Packed RGB hex color for the marker. */
    val colorHex: Long
        get() = when (this) {
            // Plain 24-bit RGB with no alpha byte, e.g. 0x34C759 is red 0x34, green 0xC7, blue
            // 0x59.
            ownCamp -> 0x34C759
            friendsCamp -> 0xFF2D55
            car -> 0x5856D6
            meetingPoint -> 0xFF9500
            other -> 0x00C7BE
        }

    /** Category ID of this place, with prefix "ump-". */
    val categoryId: String get() = "ump-$name"

    /** Proposal for the naming dialog; empty for "other". */
    val suggestedName: String
        get() = when (this) {
            ownCamp -> "Unser Camp"
            friendsCamp -> "Camp von Freunden"
            car -> "Unser Auto"
            meetingPoint -> "Treffpunkt"
            other -> ""
        }

    companion object {
        /** Reverse mapping of categoryId. */
        fun fromCategoryId(categoryId: String): UserPlaceCategory? {
            if (!categoryId.startsWith("ump-")) return null
            val key = categoryId.removePrefix("ump-")
            // The match is exact and case-sensitive: "ump-ownCamp" gives ownCamp, while
            // "ump-owncamp" or an unknown name gives null.
            return entries.firstOrNull { it.name == key }
        }
    }
}
