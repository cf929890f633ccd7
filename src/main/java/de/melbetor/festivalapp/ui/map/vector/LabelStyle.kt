package de.melbetor.festivalapp.ui.map.vector

/** Typography for a label: size, weight, case and slant. */
class LabelStyle(val size: Float, val bold: Boolean, val upper: Boolean, val italic: Boolean)
