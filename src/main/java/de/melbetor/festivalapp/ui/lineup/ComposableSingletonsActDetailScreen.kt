/*
 * Keeps reusable composable blocks as fields of one singleton object, so each block is a single
 * lambda instance. The instance is built once when the object initializes and then shared by every
 * caller. The blocks are an "OK" text, three icons with German content descriptions, and a 24 dp
 * spacer.
 */
package de.melbetor.festivalapp.ui.lineup

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.EditCalendar
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Stable lambda instances for every composable passed as a parameter to other
 * composables in [ActDetailScreen].
 */
object ComposableSingletonsActDetailScreenKt {
    /**
     * The RowScope receiver means this lambda only fits slots that expect row-scoped content, such
     * as Material 3 button content.
     */
    internal val lambda_471470052: @Composable RowScope.() -> Unit = {
        Text(text = "OK")
    }
    /**
     * The content description is the label accessibility services speak; editing the string
     * changes that label but not the drawn icon.
     */
    internal val lambda_1405339050: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Share,
            contentDescription = "Termine teilen",
        )
    }
    /**
     * The icon comes from the auto-mirrored set, so it flips direction in right-to-left layouts.
     */
    internal val lambda_1073827692: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = "Zurück",
        )
    }
    internal val lambda_1372225151: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.EditCalendar,
            contentDescription = "In den Kalender",
        )
    }
    /**
     * The LazyItemScope receiver limits this to lazy list item slots, where it adds 24 dp of
     * vertical empty space.
     */
    internal val lambda_950590695: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(24.dp))
    }
}
