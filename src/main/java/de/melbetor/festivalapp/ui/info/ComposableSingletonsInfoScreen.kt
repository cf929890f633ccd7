/*
 * Keeps the fixed composable lambdas of the info screen: title and settings icon, search hint and
 * leading icon, the festival and awareness cards, the FAQ header, a not-loaded notice, a footer
 * line and spacers. Each is one instance from composableLambdaInstance with a distinct key and
 * tracked = false, stored in a singleton field so the screen passes the same object on every
 * recomposition. Lambdas with a LazyItemScope receiver go through the unchecked asComposable cast
 * below, and parameterless ones use a direct cast. Several blocks only delegate to composables
 * declared elsewhere in the package, such as FestivalCard, AwarenessCrewCard and
 * InfoNotLoadedCard.
 */
package de.melbetor.festivalapp.ui.info

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.melbetor.festivalapp.ui.components.SectionTitle

/** Shared composable lambdas of the info screen. */
internal object ComposableSingletonsInfoScreen {

    internal val InfoScreenTitle: @Composable () -> Unit = composableLambdaInstance(
        key = 935165476, tracked = false, block = @Composable {
            Text("Infos")
        }
    ) as @Composable () -> Unit

    internal val SettingsIcon: @Composable () -> Unit = composableLambdaInstance(
        key = 231028526, tracked = false, block = @Composable {
            // The content description lets accessibility services announce this icon, which has no
            // visible label.
            Icon(Icons.Rounded.Settings, "Einstellungen")
        }
    ) as @Composable () -> Unit

    internal val SearchPlaceholder: @Composable () -> Unit = composableLambdaInstance(
        key = -574000427, tracked = false, block = @Composable {
            Text("Infos & FAQ durchsuchen")
        }
    ) as @Composable () -> Unit

    internal val SearchLeadingIcon: @Composable () -> Unit = composableLambdaInstance(
        key = 3195286, tracked = false, block = @Composable {
            // The leading search icon has a null content description, so accessibility services
            // skip it as decoration next to the hint text.
            Icon(Icons.Rounded.Search, null)
        }
    ) as @Composable () -> Unit

    internal val infoFestivalCardItem: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        key = 1545307920, tracked = false, block = @Composable { _: LazyItemScope ->
            FestivalCard()
        }
    ).asComposable()

    /**
     * Unlike the item lambdas, this one has no LazyItemScope receiver, so it fits any plain slot.
     * It draws only AwarenessCrewCard, called with no arguments.
     */
    internal val InfoHighlights: @Composable () -> Unit = composableLambdaInstance(
        key = -1576031367, tracked = false, block = @Composable {
            AwarenessCrewCard()
        }
    ) as @Composable () -> Unit

    internal val FaqHeader: @Composable () -> Unit = composableLambdaInstance(
        key = 1799157976, tracked = false, block = @Composable {
            SectionTitle("FAQ & Infos", "Alles Wichtige zum und beim Festival")
        }
    ) as @Composable () -> Unit

    /**
     * Lazy-list item that shows InfoNotLoadedCard. InfoNotLoadedContent below holds a matching
     * message as a plain slot.
     */
    internal val infoNotLoadedPlaceholder: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        key = -1077712386, tracked = false, block = @Composable { _: LazyItemScope ->
            InfoNotLoadedCard()
        }
    ).asComposable()

    /**
     * A full-width, centered labelSmall note saying that content comes from the festival server
     * and is stored for offline use. It is offset 8 dp from whatever sits above.
     */
    internal val FooterCard: @Composable () -> Unit = composableLambdaInstance(
        key = 879380023, tracked = false, block = @Composable {
            Text(
                text = "Inhalte werden vom Open-Flair-Server geladen und für die Offline-Nutzung gespeichert.",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelSmall
            )
        }
    ) as @Composable () -> Unit

    internal val infoSpacerItem: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        key = -40397930, tracked = false, block = @Composable { _: LazyItemScope ->
            Spacer(Modifier.height(24.dp))
        }
    ).asComposable()

    internal val InfoNotLoadedContent: @Composable () -> Unit = composableLambdaInstance(
        key = 1397883251, tracked = false, block = @Composable {
            // An icon-and-title row over an explanatory text, all with 8 dp spacing. The text says
            // the FAQ loads on the first start with a connection and is stored offline after that.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The 18 dp icon has a null content description, so only the title next to it
                    // is read out.
                    Icon(Icons.Rounded.Download, null, Modifier.size(18.dp))
                    Text("Infos noch nicht geladen", style = MaterialTheme.typography.titleSmall)
                }
                Text(
                    "Die FAQ werden beim ersten Start mit Internetverbindung geladen und danach offline gespeichert.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    ) as @Composable () -> Unit
}

/**
 * A ComposableLambda is every composable function type at once, but a plain `as` to one with a
 * receiver or parameters fails Kotlin's arity check (it reads as arity 2); this cast is unchecked.
 * Its block is itself a ComposableLambda, so only the parameterless ones above are ever invoked.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> ComposableLambda.asComposable(): T = this as T
