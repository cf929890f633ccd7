/*
 * Two image size options, THUMBNAIL and LARGE, carrying no further data.
 */
package de.melbetor.festivalapp.ui.components

enum class ArtistImageSize { THUMBNAIL, LARGE }
