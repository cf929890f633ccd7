package de.melbetor.festivalapp.data.model

/** A single info link, either a URL or an asset. */
data class InfoLink(
    val id: String,
    val title: String,
    val icon: String,
    val urlString: String,
    val imageUrl: String? = null,
    val isAsset: Boolean = false,
)
