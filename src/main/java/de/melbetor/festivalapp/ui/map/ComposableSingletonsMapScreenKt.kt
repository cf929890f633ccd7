/*
 * Holds fixed pieces of the map UI as composable lambdas stored in vals, so each lambda is created
 * once and the same instance is reused on every composition. Lambdas with a RowScope receiver can
 * run only inside a row-shaped slot such as a button's content. The others take no receiver. None
 * of them reads state, so what they draw depends only on the theme and fixed strings.
 */
package de.melbetor.festivalapp.ui.map

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Composable-Lambdas aus MapScreen.kt.
 */
internal object ComposableSingletonsMapScreenKt {
    /**
     * Padded 14 dp horizontally and 11 dp vertically, with the theme's bodySmall style read at
     * composition time, so the hint follows theme changes.
     */
    val mapCrosshairHintText: @Composable () -> Unit = {
        Text(
            "Schiebe die Karte, bis das Fadenkreuz auf dem gewünschten Ort liegt.",
            Modifier.padding(horizontal = 14.dp, vertical = 11.dp),
            style = MaterialTheme.typography.bodySmall,
        )
    }

    val mapAddHereLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.Add, null, Modifier.size(18.dp))
        Text("Hier hinzufügen")
    }

    val mapAddCancelText: @Composable RowScope.() -> Unit = {
        Text("Abbrechen")
    }

    val mapAlertOkText: @Composable RowScope.() -> Unit = {
        Text("OK")
    }

    val mapSearchPlaceholderText: @Composable () -> Unit = {
        Text("Bühne, Sanitär, Camping …")
    }

    val mapSearchIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Search, null)
    }

    /**
     * Unlike the search icon, this icon passes a content description, so screen readers announce
     * it. A null description marks an icon as decorative.
     */
    val mapSearchCloseIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Close, "Suche schließen")
    }
}
