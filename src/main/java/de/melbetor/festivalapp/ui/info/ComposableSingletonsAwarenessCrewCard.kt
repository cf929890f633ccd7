/*
 * Keeps the fixed composable lambdas of the awareness crew card and its contact dialog: four
 * button labels, a title and a description. Each one is built once by composableLambdaInstance
 * with its own integer key and tracked = false. It is held in a field of a singleton object, so a
 * caller hands the same instance to Compose on every recomposition instead of allocating a new
 * lambda. No block reads outside state, and all texts are fixed German literals.
 */
package de.melbetor.festivalapp.ui.info

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/** Shared composable lambdas of the awareness crew card and its contact dialog. */
internal object ComposableSingletonsAwarenessCrewCard {

    /**
     * Button content slots take a RowScope receiver, so the four button labels go through
     * asComposable. The scope argument is ignored and only the plain label is drawn.
     */
    internal val awarenessCallButtonText: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 562099679, tracked = false, block = @Composable { _: RowScope ->
            Text(text = "Anrufen")
        }
    ).asComposable()

    internal val awarenessWhatsAppButtonText: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 1088656854, tracked = false, block = @Composable { _: RowScope ->
            Text(text = "WhatsApp")
        }
    ).asComposable()

    internal val awarenessEmailButtonText: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 728197143, tracked = false, block = @Composable { _: RowScope ->
            Text(text = "E-Mail")
        }
    ).asComposable()

    internal val awarenessCancelButtonText: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 1870793067, tracked = false, block = @Composable { _: RowScope ->
            Text(text = "Abbrechen")
        }
    ).asComposable()

    internal val awarenessTitleText: @Composable () -> Unit = composableLambdaInstance(
        key = 1455653680, tracked = false, block = @Composable {
            Text(
                text = "Bist du in Schwierigkeiten?"
            )
        }
    ) as @Composable () -> Unit

    internal val awarenessDescriptionText: @Composable () -> Unit = composableLambdaInstance(
        key = -909082767, tracked = false, block = @Composable {
            // Only the description sets a style, bodyMedium from whatever MaterialTheme is in
            // effect where it is composed. The title falls back to the default text style.
            Text(
                text = "Die awareness:crew ist während des Festivals für dich da – bei Übergriffen, Diskriminierung oder anderen schwierigen Situationen. Vertraulich und ohne Wertung.",
                style = MaterialTheme.typography.bodyMedium
            )
        }
    ) as @Composable () -> Unit
}
