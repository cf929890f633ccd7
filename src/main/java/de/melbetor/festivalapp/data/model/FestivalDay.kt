package de.melbetor.festivalapp.data.model

import java.time.Instant

/** One festival day with its display labels. */
data class FestivalDay(val id: String, val date: Instant, val weekdayShort: String, val dayMonth: String, val label: String)
