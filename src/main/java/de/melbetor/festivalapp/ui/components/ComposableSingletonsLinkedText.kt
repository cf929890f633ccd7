package de.melbetor.festivalapp.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import de.melbetor.festivalapp.ui.theme.OFTheme

// Link icon shown next to linked text; the link text itself is not used.
internal val linkIcon: @Composable (String) -> Unit = { linkText: String ->
    Icon(
        imageVector = Icons.Rounded.Link,
        contentDescription = "Öffnet eine Website",
        tint = OFTheme.accent,
    )
}
