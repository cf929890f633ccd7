/*
 * Holds the fixed labels of the map's bottom sheets as composable lambdas in vals, each created
 * once and reused on every composition. Every lambda except placeFormNameLabel uses a RowScope
 * receiver, so it can run only inside a row-shaped slot such as a button's content.
 */
package de.melbetor.festivalapp.ui.map

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Composable-Lambdas aus MapSheets.kt.
 */
internal object ComposableSingletonsMapSheetsKt {
    /**
     * The 18 dp icon is followed by an 8 dp spacer. Its null content description leaves the text
     * as the only spoken label.
     */
    val placeSheetShareLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.Share, null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Standort teilen")
    }

    val placeSheetDeleteLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.Delete, null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Ort löschen")
    }

    /**
     * Same text as newPlaceSheetCancelText, but it is a separate instance, so either one can
     * change without affecting the other sheet.
     */
    val importSheetCancelText: @Composable RowScope.() -> Unit = {
        Text("Abbrechen")
    }

    val importSheetSaveText: @Composable RowScope.() -> Unit = {
        Text("Sichern")
    }

    /**
     * No receiver, so it fits a label slot that takes a plain composable, unlike the row-shaped
     * button labels.
     */
    val placeFormNameLabel: @Composable () -> Unit = {
        Text("Name")
    }

    val newPlaceSheetCancelText: @Composable RowScope.() -> Unit = {
        Text("Abbrechen")
    }

    val newPlaceSheetSaveText: @Composable RowScope.() -> Unit = {
        Text("Sichern")
    }
}
