/*
 * Provides the fixed title, back icon, empty state and bottom spacer of the personal plan screen
 * as internal lambda values. Other files in this module can then pass the same instances as app
 * bar slots or lazy list item content.
 */
package de.melbetor.festivalapp.ui.home

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.melbetor.festivalapp.ui.components.EmptyState

internal val myPlanTitleText: @Composable () -> Unit = {
    Text("Dein Plan")
}

internal val myPlanBackIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Zurück")
}

/**
 * Fills the list when no act has been starred. The message tells users to mark acts in the line-up
 * with the star.
 */
internal val myPlanEmptyState: @Composable LazyItemScope.() -> Unit = {
    EmptyState(
        title = "Noch keine Favoriten",
        message = "Markiere Acts im Line-Up mit dem Stern, um deinen Plan zu füllen.",
        icon = Icons.Rounded.StarBorder,
    )
}

internal val myPlanSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(24.dp))
}
