/*
 * One navigation tab: its route, label, and normal and selected icons.
 */
package de.melbetor.festivalapp

import androidx.compose.ui.graphics.vector.ImageVector

internal data class TabItem(val route: String, val label: String, val icon: ImageVector, val selectedIcon: ImageVector)
