package de.melbetor.festivalapp.data.model

/** An info topic with its web page URL. */
data class InfoTopic(val id: String, val title: String, val icon: String, val keywords: String = "") {
    /**
     * The id is inserted unescaped, so it must already be URL-safe.
     */
    val url: String get() = "https://www.festival.example/info/$id"
    /** Lowercased text the search matches against. */
    val searchText: String get() = "$title $keywords".lowercase()
}
