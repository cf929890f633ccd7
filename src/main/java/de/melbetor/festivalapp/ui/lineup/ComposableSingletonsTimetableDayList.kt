/*
 * Keeps one lazy list spacer as a singleton field, so every use shares one lambda instance.
 */
package de.melbetor.festivalapp.ui.lineup

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Stable lambda instances referenced across [TimetableDayList].
 */
object ComposableSingletonsTimetableDayListKt {
    /**
     * Adds 24 dp of empty height inside a lazy list item.
     */
    internal val lambda_1618316962: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(24.dp))
    }
}
