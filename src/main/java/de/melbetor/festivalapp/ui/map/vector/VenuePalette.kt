/*
 * Holds the fixed colors for drawing the venue map, with one set for a light theme and one for a
 * dark theme. The constructor is private, so the light and dark sets built in the companion object
 * are the only instances. Drawing code can read a color by its role directly. It can also call
 * area with a layer name, which returns the fill for the ten named area layers and null for any
 * other name, so callers must handle null.
 */
package de.melbetor.festivalapp.ui.map.vector

import androidx.compose.ui.graphics.Color

/**
 * Venue map colors.
 */
class VenuePalette private constructor(
    val bg: Color,
    val field: Color,
    val farmyard: Color,
    val grass: Color,
    val wood: Color,
    val park: Color,
    val pitch: Color,
    val water: Color,
    val waterEdge: Color,
    val waterway: Color,
    val parking: Color,
    val pedestrian: Color,
    val building: Color,
    val buildingLine: Color,
    val rail: Color,
    val roadCasing: Color,
    val roadMajor: Color,
    val roadMid: Color,
    val roadMinor: Color,
    val track: Color,
    val path: Color,
    val barrier: Color,
    val label: Color,
    val labelHalo: Color,
) {
    /** Fill color for an area layer, or null for any other layer. */
    fun area(layer: String): Color? = when (layer) {
        "building" -> building
        "parking" -> parking
        "park" -> park
        "wood" -> wood
        "field" -> field
        "grass" -> grass
        "pitch" -> pitch
        "water" -> water
        "farmyard" -> farmyard
        "pedestrian_area" -> pedestrian
        else -> null
    }

    /**
     * Light and dark theme palettes.
     */
    companion object {
        /**
         * Light theme colors. labelHalo matches bg, so the halo around a label takes the color of
         * the background.
         */
        val light = VenuePalette(
            bg = hex(0xF1ECE2),
            field = hex(0xEAE3CE),
            farmyard = hex(0xE7DECB),
            grass = hex(0xD9E5C4),
            wood = hex(0xC6DBAE),
            park = hex(0xCFE6C6),
            pitch = hex(0xC8E2BC),
            water = hex(0xA6D2E4),
            waterEdge = hex(0x8CBDD2),
            waterway = hex(0x8FC4D8),
            parking = hex(0xE8E2D6),
            pedestrian = hex(0xEDE7DB),
            building = hex(0xE1D8C7),
            buildingLine = hex(0xCFC3AC),
            rail = hex(0xB9AF9C),
            roadCasing = hex(0xDFD5C3),
            roadMajor = hex(0xFFFFFF),
            roadMid = hex(0xFFFDF8),
            roadMinor = hex(0xFBF7EF),
            track = hex(0xCBBB9A),
            path = hex(0xB6A88C),
            barrier = hex(0xCBC0AA),
            label = hex(0x4A4438),
            labelHalo = hex(0xF1ECE2),
        )

        /**
         * Dark theme colors. As in the light set, labelHalo matches bg, and waterEdge and waterway
         * share one color here.
         */
        val dark = VenuePalette(
            bg = hex(0x171B21),
            field = hex(0x28261C),
            farmyard = hex(0x2B2820),
            grass = hex(0x242E22),
            wood = hex(0x1F3325),
            park = hex(0x233729),
            pitch = hex(0x26392D),
            water = hex(0x143848),
            waterEdge = hex(0x215366),
            waterway = hex(0x215366),
            parking = hex(0x22262F),
            pedestrian = hex(0x2A2F38),
            building = hex(0x2A303A),
            buildingLine = hex(0x39404A),
            rail = hex(0x3A4048),
            roadCasing = hex(0x23282F),
            roadMajor = hex(0x4A515C),
            roadMid = hex(0x434A54),
            roadMinor = hex(0x373D46),
            track = hex(0x4A4438),
            path = hex(0x4E5560),
            barrier = hex(0x31373F),
            label = hex(0xC9D2DD),
            labelHalo = hex(0x171B21),
        )

        /**
         * Takes a 24-bit RGB value and sets the alpha byte to fully opaque before building the
         * Compose Color. For example, 0xF1ECE2 becomes 0xFFF1ECE2.
         */
        private fun hex(v: Long): Color = Color(v or 0xFF000000)
    }
}
