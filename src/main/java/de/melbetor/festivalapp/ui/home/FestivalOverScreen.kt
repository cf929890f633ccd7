/*
 * Shows the closing screen after the festival, reading title, year and an optional ticket URL from
 * the FestivalStore in LocalFestivalStore, which must be provided higher up. A logo mark and
 * thanks text sit between two weighted spacers. A ticket button appears below them only when an
 * ended ticket URL exists, and tapping it passes that URL to openUrl.
 */
package de.melbetor.festivalapp.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ConfirmationNumber
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import de.melbetor.festivalapp.ui.LocalFestivalStore
import de.melbetor.festivalapp.ui.components.FestivalBackground
import de.melbetor.festivalapp.ui.components.MelbeTorMark
import de.melbetor.festivalapp.ui.theme.OFTheme
import de.melbetor.festivalapp.ui.theme.displayStyle
import de.melbetor.festivalapp.util.openUrl

/** Abschlussbildschirm nach dem Festival, optional mit Ticket-Link fürs folgende Jahr. */
@Composable
fun FestivalOverScreen() {
    val store = LocalFestivalStore.current
    val context = LocalContext.current
    // Next year is derived only if the store's year string parses as an integer, e.g. "2024"
    // becomes "2025"; a non-numeric year yields null.
    val nextYear = store.festivalYear.toIntOrNull()?.let { (it + 1).toString() }
    // A null next year falls back to a label without a year, so the button never shows a wrong
    // number.
    val ticketLabel = if (nextYear != null) "Tickets für $nextYear" else "Tickets sichern"

    FestivalBackground {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Equal weight with the spacer below splits the free height evenly, keeping the logo
            // and text block centred above the button.
            Spacer(Modifier.weight(1f))
            Column(
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                MelbeTorMark(size = 128.dp)
                Text("Das wars…", style = displayStyle(44))
                Text(
                    textAlign = TextAlign.Center,
                    text = "Danke für das ${store.festivalTitle} ${store.festivalYear}!",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            Spacer(Modifier.weight(1f))
            // Without an ended ticket URL no button is built, and the lower spacer reaches down to
            // the padded bottom edge.
            store.endedTicketUrl?.let { url ->
                Button(
                    onClick = { openUrl(context, url) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = OFTheme.brandRed),
                ) {
                    // A null content description marks the icon as decorative, so accessibility
                    // services read only the label.
                    Icon(
                        imageVector = Icons.Rounded.ConfirmationNumber,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                    // Leading spaces make the gap between icon and label.
                    Text("  $ticketLabel", style = MaterialTheme.typography.titleSmall)
                }
            }
        }
    }
}
