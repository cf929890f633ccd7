package de.melbetor.festivalapp.data.model

/** Dreiecksnetz eines Kartenobjekts: Positionen, Indizes und Seitenverhältnis. */
data class MapObjectMesh(
    val positions: List<Double>,
    val indices: List<Int>,
    val aspect: Double,
)
