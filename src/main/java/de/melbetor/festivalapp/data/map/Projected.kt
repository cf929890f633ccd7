/*
 * Immutable holder for four doubles (x, y, depth, scale) that computes nothing.
 */
package de.melbetor.festivalapp.data.map

class Projected(
    val x: Double,
    val y: Double,
    val depth: Double,
    val scale: Double
)
