/*
 * Keeps the fixed composable lambdas of the settings screen: its title, back icon, two section
 * headers, a version label and a closing spacer. Each is one composableLambdaInstance with a
 * distinct key and tracked = false, held in a singleton field so the same instance is reused on
 * every recomposition. Header and spacer items carry a LazyItemScope receiver and are cast with
 * the asComposable helper from the info screen file.
 */
package de.melbetor.festivalapp.ui.info

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.melbetor.festivalapp.ui.components.SectionTitle

/** Shared composable lambdas of the settings screen. */
internal object ComposableSingletonsSettingsScreen {

    internal val settingsTitleText: @Composable () -> Unit = composableLambdaInstance(
        key = 1952309780, tracked = false, block = @Composable {
            Text("Einstellungen")
        }
    ) as @Composable () -> Unit

    internal val settingsBackIcon: @Composable () -> Unit = composableLambdaInstance(
        key = -840557196, tracked = false, block = @Composable {
            Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Zurück")
        }
    ) as @Composable () -> Unit

    /**
     * Notification section header built from the shared SectionTitle, with a title and a subtitle
     * about reminders before saved performances.
     */
    internal val settingsNotificationsHeader: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        key = -115353382, tracked = false, block = @Composable { _: LazyItemScope ->
            SectionTitle("Benachrichtigungen", "Erinnerung vor gemerkten Auftritten")
        }
    ).asComposable()

    /**
     * Same header shape for the privacy section, with 8 dp top padding passed as the third
     * argument to separate it from the items above.
     */
    internal val settingsPrivacyHeader: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        key = -1874472286, tracked = false, block = @Composable { _: LazyItemScope ->
            SectionTitle(
                "Privatsphäre",
                "Hilf uns, die App fürs nächste Jahr zu verbessern",
                Modifier.padding(top = 8.dp)
            )
        }
    ).asComposable()

    /**
     * The version text is a fixed literal, so it must be edited here when the app version changes.
     * It is dimmed by copying onSurfaceVariant with alpha 0.7.
     */
    internal val VersionCard: @Composable () -> Unit = composableLambdaInstance(
        key = 817036128, tracked = false, block = @Composable {
            Text(
                text = "Open Flair 1.0.0 (1)",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 20.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                style = MaterialTheme.typography.labelMedium
            )
        }
    ) as @Composable () -> Unit

    /**
     * A 24 dp spacer item that adds empty room in the settings list without content.
     */
    internal val settingsSpacerItem: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        key = -2132176961, tracked = false, block = @Composable { _: LazyItemScope ->
            Spacer(Modifier.height(24.dp))
        }
    ).asComposable()
}
