/*
 * Keeps the fixed composable lambdas shared by the info category and info detail screens: back and
 * link icons, a divider, spacers and an error placeholder. Each field holds one instance made by
 * composableLambdaInstance with a distinct key and tracked = false. No block captures outer
 * values, so passing a field keeps the same slot content across recompositions. Fields with a
 * LazyItemScope receiver serve as lazy-list item content and are cast through asComposable, while
 * plain parameterless slots are cast directly.
 */
package de.melbetor.festivalapp.ui.info

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.WifiOff
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.melbetor.festivalapp.ui.theme.OFTheme

/** Shared composable lambdas of the info detail screens. */
internal object ComposableSingletonsInfoDetailScreens {

    /**
     * Draws the same back arrow as infoDetailBackIcon, but under its own key. The string is the
     * content description that accessibility services read, since the icon has no visible label.
     */
    internal val infoCategoryBackIcon: @Composable () -> Unit = composableLambdaInstance(
        key = 1875494338, tracked = false, block = @Composable {
            Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Zurück")
        }
    ) as @Composable () -> Unit

    /**
     * Renders only a 24 dp tall spacer, so adding it as a lazy-list item inserts fixed empty space
     * with no content.
     */
    internal val infoCategorySpacerItem: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        key = -1283379416, tracked = false, block = @Composable { _: LazyItemScope ->
            Spacer(Modifier.height(24.dp))
        }
    ).asComposable()

    internal val infoDetailBackIcon: @Composable () -> Unit = composableLambdaInstance(
        key = -577847934, tracked = false, block = @Composable {
            Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Zurück")
        }
    ) as @Composable () -> Unit

    internal val infoDetailLinkIcon: @Composable () -> Unit = composableLambdaInstance(
        key = -1238234571, tracked = false, block = @Composable {
            // Tinted with OFTheme.accent instead of the default content color. Its content
            // description names where the link leads.
            Icon(Icons.Rounded.Link, "Auf open-flair.de öffnen", tint = OFTheme.accent)
        }
    ) as @Composable () -> Unit

    internal val infoDetailDivider: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        key = -1761992751, tracked = false, block = @Composable { _: LazyItemScope ->
            HorizontalDivider()
        }
    ).asComposable()

    /**
     * Error item: an offline icon above two texts, one saying the info could not be loaded and one
     * pointing to the festival website. They are stacked with 8 dp gaps inside 8 dp vertical
     * padding.
     */
    internal val infoDetailErrorPlaceholder: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        key = 1202153773, tracked = false, block = @Composable { _: LazyItemScope ->
            Column(
                modifier = Modifier.padding(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // A null content description leaves the icon out for accessibility services, which
                // read the two texts instead.
                Icon(
                    Icons.Rounded.WifiOff,
                    null,
                    Modifier.size(22.dp),
                    MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    "Diese Infos konnten gerade nicht geladen werden.",
                    style = MaterialTheme.typography.bodyLarge
                )
                Text(
                    "Öffne die Seite auf open-flair.de, um alle Details zu sehen.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    ).asComposable()

    internal val infoDetailSpacerItem: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        key = 2049579919, tracked = false, block = @Composable { _: LazyItemScope ->
            Spacer(Modifier.height(24.dp))
        }
    ).asComposable()
}
