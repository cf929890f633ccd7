package de.melbetor.festivalapp.data.model

/** Art eines Kartenobjekts. */
enum class MapObjectKind { rectangle, model }
