/*
 * Immutable holder for two doubles, planeX and planeY, with no behavior.
 */
package de.melbetor.festivalapp.data.map

class PlaneOffset(val planeX: Double, val planeY: Double)
