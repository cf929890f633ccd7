/*
 * Builds a settings screen with two switches: one for reminders on favorited acts, with a choice
 * of lead time, and one for anonymous usage statistics. Local Compose state mirrors the values of
 * FavoriteReminders and Telemetry. Each switch or chip handler writes the local state and the
 * backing object together, so the UI redraws and the setting is applied in one step. Enabling
 * reminders or picking a lead time resyncs reminders from the store's favorites and stages, and
 * disabling them cancels all reminders. The layout is a Scaffold with a transparent top bar above
 * a LazyColumn drawn inside FestivalBackground.
 */
package de.melbetor.festivalapp.ui.info

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import de.melbetor.festivalapp.data.notifications.FavoriteReminders
import de.melbetor.festivalapp.data.push.PushManager
import de.melbetor.festivalapp.data.telemetry.Telemetry
import de.melbetor.festivalapp.ui.LocalFestivalStore
import de.melbetor.festivalapp.ui.components.FestivalBackground
import de.melbetor.festivalapp.ui.components.OFCard
import de.melbetor.festivalapp.ui.components.SectionTitle
import de.melbetor.festivalapp.ui.components.SelectChip
import de.melbetor.festivalapp.ui.components.listHorizontalPadding
import de.melbetor.festivalapp.ui.theme.OFTheme

/** Back arrow of the settings bar (as in ComposableSingletonsSettingsScreen). */
private val BackIcon = Icons.AutoMirrored.Rounded.ArrowBack

/** Bar title; its style is left to the hosting slot. */
@Composable
private fun LargeScreenTitle(text: String) = Text(text)

/** Section header of the settings list (a SectionTitle, as in ComposableSingletonsSettingsScreen). */
@Composable
private fun InsetHeader(text: String) = SectionTitle(text)

/**
 * App-Einstellungen: Schalter der Favoriten-Erinnerungen mit Vorlaufzeit-Wahl und
 * Schalter der anonymen Nutzungsstatistik.
 */
@Composable
fun SettingsScreen(onBack: () -> Unit) {
    // The store supplies favoriteEntries() and stages for every resync call, and the context is
    // passed to PushManager when reminders are switched on.
    val store = LocalFestivalStore.current
    val context = LocalContext.current
    // remember keeps this value across recompositions, so the backing objects are read only when
    // the screen enters composition; after that the handlers below keep both sides in step.
    var remindersOn by remember { mutableStateOf(FavoriteReminders.isEnabled) }
    // mutableIntStateOf holds the Int without boxing, and it is compared against each lead choice
    // to mark the selected chip.
    var leadMinutes by remember { mutableIntStateOf(FavoriteReminders.leadMinutes) }
    var telemetryOn by remember { mutableStateOf(Telemetry.isEnabled()) }
    // The Scaffold container is transparent, so the theme background comes from the modifier, and
    // the top bar does not paint over it.
    Scaffold(
        modifier = Modifier.background(MaterialTheme.colorScheme.background),
        containerColor = Color.Transparent,
        topBar = {
            TopAppBar(
                title = { LargeScreenTitle("Einstellungen") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(BackIcon, contentDescription = "Zurück") } },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent,
                ),
            )
        },
    ) { padding ->
        FestivalBackground {
            // padding(padding) applies the Scaffold insets so the first item starts below the top
            // bar, while contentPadding adds space inside the scrollable area.
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(horizontal = listHorizontalPadding(), vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Headers are separate items, so the 12 dp spacedBy gap also separates each header
                // from its card.
                item { InsetHeader("Favoriten-Erinnerungen") }
                item {
                    OFCard(padding = 16.dp) {
                        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                    Text("Favoriten-Erinnerungen", style = MaterialTheme.typography.titleSmall)
                                    Text(
                                        "Meldet sich, bevor ein gemerkter Act beginnt – auch ohne Netz.",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                                // The local flag is set first so the switch and the lead-time row
                                // redraw, and then the persistent FavoriteReminders flag is
                                // written before the side effects run.
                                Switch(
                                    checked = remindersOn,
                                    onCheckedChange = { on ->
                                        remindersOn = on
                                        FavoriteReminders.isEnabled = on
                                        if (on) {
                                            // Enabling reminders also fetches and registers the
                                            // push token, using the context captured at
                                            // composition.
                                            PushManager.fetchAndRegisterToken(context)
                                            // A resync with the current favorites and stages
                                            // creates reminders for acts that were favorited while
                                            // reminders were off, using the stored lead time.
                                            FavoriteReminders.resync(store.favoriteEntries(), store.stages)
                                        } else {
                                            // Switching off cancels every scheduled reminder, but
                                            // leadMinutes keeps its value for the next time
                                            // reminders are enabled.
                                            FavoriteReminders.cancelAll()
                                        }
                                    },
                                    colors = SwitchDefaults.colors(checkedTrackColor = OFTheme.accent),
                                )
                            }
                            // The lead-time controls exist only while reminders are on; hiding
                            // them does not reset leadMinutes.
                            if (remindersOn) {
                                HorizontalDivider()
                                Text("Vorlaufzeit", style = MaterialTheme.typography.bodyMedium)
                                // horizontalScroll lets the chip row grow wider than the card on
                                // narrow screens instead of squeezing the chips.
                                Row(
                                    Modifier
                                        .fillMaxWidth()
                                        .horizontalScroll(rememberScrollState()),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    // A chip shows as selected only when leadMinutes equals its
                                    // value, so a stored lead time missing from leadChoices leaves
                                    // no chip highlighted. Each click resyncs so already scheduled
                                    // reminders move to the new lead time. For example, choosing
                                    // 15 stores 15 and reschedules all favorites at 15 minutes
                                    // before start.
                                    FavoriteReminders.leadChoices.forEach { minutes ->
                                        SelectChip(
                                            label = "$minutes Min.",
                                            selected = leadMinutes == minutes,
                                            onClick = {
                                                leadMinutes = minutes
                                                FavoriteReminders.leadMinutes = minutes
                                                FavoriteReminders.resync(store.favoriteEntries(), store.stages)
                                            },
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                // The privacy section is built the same way as the reminder section, with a header
                // item followed by a card item.
                item { InsetHeader("Datenschutz") }
                item {
                    OFCard(padding = 16.dp) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                Text("Anonyme Nutzungsstatistik", style = MaterialTheme.typography.titleSmall)
                                Text(
                                    "Zählt nur, welche Bereiche genutzt werden, und meldet Abstürze – " +
                                        "ohne Konto, Standort oder Geräte-Kennung.",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            // This switch touches only the local flag and Telemetry.setEnabled;
                            // unlike the reminder switch, it has no resync or cancel step.
                            Switch(
                                checked = telemetryOn,
                                onCheckedChange = { on ->
                                    telemetryOn = on
                                    Telemetry.setEnabled(on)
                                },
                                colors = SwitchDefaults.colors(checkedTrackColor = OFTheme.accent),
                            )
                        }
                    }
                }
                // This footer states that every handler above applies its change immediately,
                // since there is no save step on this screen.
                item {
                    Text(
                        "Änderungen gelten sofort.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The trailing spacer adds 24 dp below the footer, on top of the 16 dp vertical
                // content padding, so the last text does not sit at the very bottom edge.
                item { Spacer(Modifier.height(24.dp)) }
            }
        }
    }
}
