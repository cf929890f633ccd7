/*
 * Holds fixed pieces of the inbox screen (title, back icon, list items, empty-state row, settings
 * button label) as top-level composable lambda values. Each lambda is built once at file load, so
 * callers pass the same instance as slot content instead of creating a new one on every
 * recomposition.
 */
package de.melbetor.festivalapp.ui.inbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.melbetor.festivalapp.ui.theme.OFTheme

internal val inboxTitleText: @Composable () -> Unit = {
  Text("Nachrichten")
}

/**
 * The auto-mirrored arrow flips in right-to-left layouts, and the description is what screen
 * readers announce.
 */
internal val inboxBackIcon: @Composable () -> Unit = {
  Icon(
    imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
    contentDescription = "Zurück",
  )
}

/**
 * The LazyItemScope receiver means this only fits as item content inside a lazy list.
 */
internal val inboxEmptyItem: @Composable LazyItemScope.() -> Unit = {
  EmptyInboxCard()
}

internal val inboxSpacerItem: @Composable LazyItemScope.() -> Unit = {
  Spacer(modifier = Modifier.height(24.dp))
}

/**
 * The icon's null description makes accessibility services skip it, so the text beside it carries
 * the meaning alone.
 */
internal val inboxEmptyStateRow: @Composable () -> Unit = {
  Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment =
      Alignment.CenterVertically) { Icon(imageVector = Icons.Rounded.Notifications,
      contentDescription = null, modifier = Modifier.size(20.dp), tint = OFTheme.accent)
  Text(text = "Noch keine Nachrichten.", color = MaterialTheme.colorScheme.onSurfaceVariant, style
      = MaterialTheme.typography.bodyMedium) }
}

/**
 * The RowScope receiver matches the content slot of Material3 buttons, so this passes straight in
 * as a button's label.
 */
internal val inboxSettingsButtonText: @Composable RowScope.() -> Unit = {
  Text("In den Einstellungen erlauben")
}
