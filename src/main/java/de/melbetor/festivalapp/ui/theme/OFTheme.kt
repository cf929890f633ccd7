/*
 * Central colour palette for the Compose UI. Fixed theme colours are plain properties. Stage and
 * genre colours are chosen at call time from a tint or genre string. Every colour is built from a
 * 24-bit RGB hex value through ofColor, with an optional alpha.
 */
package de.melbetor.festivalapp.ui.theme

import androidx.compose.ui.graphics.Color

object OFTheme {
    val brandRed = ofColor(0xB50015)
    val accent = ofColor(0xE01B29)
    val accentSecondary = ofColor(0xB50015)
    val bone = ofColor(0xFAFAFA)
    val backgroundTopDark = ofColor(0x121012)
    val backgroundBottomDark = ofColor(0x070608)
    val backgroundLight = Color.White
    val cardFillLight = ofColor(0xECECEF)
    val cardFillDark = ofColor(0x211D20)
    /** Plain icon tint on dark bars; neutralDim for secondary actions. */
    val neutral = ofColor(0xC9C2C4)
    /**
     * Same RGB as neutral but with alpha 0.6, so it dims against whatever lies beneath it.
     */
    val neutralDim = ofColor(0xC9C2C4, 0.6f)

    private val genreColors: Map<String, Long> = mapOf(
        "Pop" to 0xC23B7AL,
        "Electronic" to 0x3055C0L,
        "Rock" to 0xB13228L,
        "Punk" to 0xC8431BL,
        "Indie" to 0x1F8478L,
        "Alternative" to 0x6342C0L,
        "Singer/Songwriter" to 0x9B6A2AL,
        "Kleinkunst" to 0x8443A0L,
        "Folk" to 0x5E7A30L,
        "Newcomer" to 0x12806EL,
        "Metal" to 0x4A4E57L,
        "Comedy" to 0xB07A1CL,
        "Ska" to 0x34495EL,
        "Hip-Hop" to 0xB23A5CL,
        "Soul" to 0x8E3B57L,
        "Hardcore" to 0x8E2A20L,
        "Tribute" to 0x55636FL,
        "Funk" to 0xC05E16L,
        "Brass" to 0x9A7A24L,
    )

    /**
     * Palette used only for genres that have neither an override nor an entry in genreColors. The
     * hash index below is taken modulo its size, so entries can be added or removed without range
     * checks.
     */
    private val genreFallback = listOf(
        0xC23B7AL, 0x3055C0L, 0x1F8478L, 0x6342C0L,
        0x9B6A2AL, 0x5E7A30L, 0xB07A1CL, 0x55636FL,
    )

    /**
     * Matching is exact and case-sensitive. Any unlisted tint, including "Orange" or an empty
     * string, gets the same colour as "orange".
     */
    fun stageColor(tint: String): Color = when (tint) {
        "orange" -> ofColor(0xE01B29)
        "purple" -> ofColor(0x9B3A4A)
        "blue" -> ofColor(0x5E7CA8)
        "lime" -> ofColor(0xE0A43A)
        "teal" -> ofColor(0x6F7B82)
        "magenta" -> ofColor(0xF26C6C)
        else -> ofColor(0xE01B29)
    }

    /**
     * The lookup order is caller overrides, then the fixed genre table, then the hash fallback.
     * This means overrides can replace built-in genres, and the same unknown genre always gets the
     * same colour.
     */
    fun genreColor(genre: String, overrides: Map<String, Long> = emptyMap()): Color {
        val override = overrides[genre]
        if (override != null) return ofColor(override)
        genreColors[genre]?.let { return ofColor(it) }
        // Stabiler Hash (djb2-artig) für Genres ohne feste Farbe.
        var hash = 5381L
        // The Long may overflow on long strings and wrap to a negative value. The result stays
        // deterministic. For example, "A" gives 5381*33+65 = 177638.
        for (c in genre) hash = hash * 33L + c.code.toLong()
        // Kotlin's % keeps the dividend's sign, so the size is added and % is applied again to
        // land in 0..size-1. For example, 177638 % 8 = 6 gives idx 6, and a hash of -3 gives
        // (-3+8)%8 = 5.
        val idx = (((hash % genreFallback.size) + genreFallback.size) % genreFallback.size).toInt()
        return ofColor(genreFallback[idx])
    }
}

/**
 * Bits above the low 24 are masked away, so alpha must come from the parameter. For example,
 * 0xB50015 gives red 181/255, green 0 and blue 21/255.
 */
fun ofColor(hex: Long, alpha: Float = 1f): Color = Color(
    red = ((hex shr 16) and 0xFF) / 255f,
    green = ((hex shr 8) and 0xFF) / 255f,
    blue = ((hex shr 0) and 0xFF) / 255f,
    alpha = alpha,
)

/** Extension form of [ofColor] for hex values held in the model, e.g. `group.colorHex.ofColor()`.
 * Its JVM name differs from the two-argument form, which has the same JVM signature. */
@JvmName("ofColorOf")
fun Long.ofColor(alpha: Float = 1f): Color = ofColor(this, alpha)
