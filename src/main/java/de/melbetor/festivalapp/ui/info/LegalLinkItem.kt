/*
 * Renders the link at position i of items as a legal row, with no click handler passed.
 */
package de.melbetor.festivalapp.ui.info

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.melbetor.festivalapp.data.model.InfoLink

@Composable
private fun LegalLinkItem(
    scope: LazyItemScope,
    i: Int,
    items: List<InfoLink>,
) {
    val link = items[i]

    LegalRow(link)
}
