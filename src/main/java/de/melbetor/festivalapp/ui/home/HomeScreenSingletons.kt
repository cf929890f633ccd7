/*
 * Holds the home screen's fixed composable pieces as top-level lambda values, so each is built
 * once and the same instance is passed on every recomposition. The two internal functions supply
 * the live and news sections of a lazy list with a placeholder card for when that section has
 * nothing to show. Both placeholders wrap a muted notice in OFCard, with the same color and text
 * style, so they look alike.
 */
package de.melbetor.festivalapp.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.melbetor.festivalapp.ui.components.OFCard
import de.melbetor.festivalapp.ui.theme.OFTheme

/**
 * Its type matches the content of a lazy list item, so it can be passed directly as item content.
 */
private val headerItem: @Composable LazyItemScope.() -> Unit = {
    Header()
}

private val noticeRow: @Composable () -> Unit = {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The null content description marks the note icon as decorative, so screen readers
        // announce only the sentence beside it.
        Icon(
            Icons.Rounded.MusicNote,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = OFTheme.accent,
        )
        Text(
            "Gerade findet kein Auftritt statt.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

private val noticeCard: @Composable LazyItemScope.() -> Unit = {
    OFCard { noticeRow() }
}

private val noNewsText: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Zur Zeit keine News.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** Stands in the live section while no act is on stage. */
@Composable
internal fun LazyItemScope.EmptyLiveCard() = noticeCard()

/** Stands in the news section while there are no news. */
@Composable
internal fun LazyItemScope.EmptyNewsCard() = OFCard { noNewsText() }

private val homeSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(24.dp))
}
