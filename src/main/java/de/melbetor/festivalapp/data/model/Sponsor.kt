/*
 * Holds a sponsor's name, link and optional logo images.
 */
package de.melbetor.festivalapp.data.model

data class Sponsor(
    val id: String,
    val name: String,
    val urlString: String,
    val imageUrlLight: String? = null,
    val imageUrlDark: String? = null,
    /** Logo mit Originalfarben statt eingefärbt anzeigen. */
    val keepsOriginalColors: Boolean = false
) {
    /**
     * Prefers the dark image and otherwise uses the light one; it is null only when both are
     * absent.
     */
    val logo: String? get() = imageUrlDark ?: imageUrlLight
}
