/*
 * Shows the awareness crew entry on the info tab and, once tapped, a dialog offering call,
 * WhatsApp and e-mail contact. A remembered boolean drives the flow: the row's click handler logs
 * a telemetry count and sets it, which composes the AlertDialog, and every button or dismissal
 * clears it again. Each contact button also logs its own counter and hands a tel:, https wa.me or
 * mailto: link to openUrl.
 */
package de.melbetor.festivalapp.ui.info

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Campaign
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.melbetor.festivalapp.data.telemetry.Telemetry
import de.melbetor.festivalapp.ui.components.EssentialsRow
import de.melbetor.festivalapp.util.openUrl

private const val PHONE_NUMBER = "01700000000"
/**
 * The wa.me path takes the number as plain digits with country code, without plus sign or spaces.
 */
private const val WHATSAPP_NUMBER = "491700000000"
private const val EMAIL = "awareness@festival.example"

/** Awareness-Crew Eintrag für die Info-Tab. Tippen öffnet einen Dialog mit
 *  1-Tap-Aktionen: anrufen / WhatsApp / E-Mail. Nutzt `tel:`-, `wa.me`-
 *  und `mailto:`-Links – startet die Tools des Betriebssystems. */
@Composable
fun AwarenessCrewCard(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Plain remember keeps the flag across recompositions but not across configuration changes, so
    // an open dialog closes after rotation.
    var showDialog by remember { mutableStateOf(false) }
    EssentialsRow(
        Icons.Rounded.Campaign,
        "awareness:crew",
        "Hilfe bei Übergriffen & Notsituationen",
        "Kontakt",
        modifier.semantics {
            // Replaces the screen reader label with a fuller sentence than the visible texts.
            contentDescription = "awareness:crew. Öffnet Hilfe-Kontakte bei Übergriffen oder anderen Notsituationen."
        },
        {
            Telemetry.count("awareness.open")
            showDialog = true
        },
    )
    // The dialog exists only while the flag is true, so clearing it is all that closing takes.
    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                    // Each action clears the flag before opening the link, so the dialog is
                    // already gone when the user comes back from the other app.
                    TextButton(onClick = {
                        showDialog = false
                        Telemetry.count("awareness.call")
                        openUrl(context, "tel:$PHONE_NUMBER")
                    }) { Text("Anrufen") }
                    TextButton(onClick = {
                        showDialog = false
                        Telemetry.count("awareness.whatsapp")
                        openUrl(context, "https://wa.me/$WHATSAPP_NUMBER")
                    }) { Text("WhatsApp") }
                    TextButton(onClick = {
                        showDialog = false
                        Telemetry.count("awareness.mail")
                        openUrl(context, "mailto:$EMAIL")
                    }) { Text("E-Mail") }
                }
            },
            dismissButton = {
                TextButton(onClick = { showDialog = false }) { Text("Schließen") }
            },
            title = { Text("awareness:crew") },
            text = { Text("Hilfe bei Übergriffen & Notsituationen") },
        )
    }
}
