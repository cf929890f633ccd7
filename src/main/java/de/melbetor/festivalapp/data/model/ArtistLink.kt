package de.melbetor.festivalapp.data.model

/** Link eines Acts. */
data class ArtistLink(val kind: String, val url: String?, val label: String?)
