/*
 * Holds a title text, a search label, a search icon and a grid spacer as fields of one singleton
 * object. Each one is created once and shared by every caller.
 */
package de.melbetor.festivalapp.ui.lineup

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Stable lambda instances referenced from [LineUpScreen].
 */
object ComposableSingletonsLineUpScreenKt {
    internal val lambda_1302603686: @Composable () -> Unit = {
        Text(
            text = "Line-Up",
        )
    }
    internal val lambda_1176796660: @Composable () -> Unit = {
        Text(
            text = "Künstler suchen",
        )
    }
    /**
     * A null contentDescription makes the icon decorative, so accessibility services give it no
     * spoken label.
     */
    internal val lambda_1174198731: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Search,
            contentDescription = null,
        )
    }
    /**
     * This is the same 24 dp gap as the list spacers, but it is typed for lazy grid items. It
     * cannot be swapped with the LazyItemScope spacers.
     */
    internal val lambda_521313424: @Composable LazyGridItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(24.dp))
    }
}
