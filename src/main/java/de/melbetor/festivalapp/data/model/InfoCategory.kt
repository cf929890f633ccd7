package de.melbetor.festivalapp.data.model

/** A category grouping info topics. */
data class InfoCategory(val id: String, val title: String, val icon: String, val topics: List<InfoTopic>)
