package de.melbetor.festivalapp.ui.lineup

// No key (index-based): every item maps to null.
private object ArtistGridNullKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
