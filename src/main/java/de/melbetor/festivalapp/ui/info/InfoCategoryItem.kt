/*
 * Renders the category at position i as a row whose click reports the category's id through
 * onOpenCategory.
 */
package de.melbetor.festivalapp.ui.info

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.melbetor.festivalapp.data.model.InfoCategory

@Composable
private fun InfoCategoryItem(
    scope: LazyItemScope,
    i: Int,
    items: List<InfoCategory>,
    onOpenCategory: (String) -> Unit,
) {
    val category = items[i]
    // Rebuilt only when the callback or the category changes, so the row gets a stable handler.
    val onClick = remember(onOpenCategory, category) {
        OpenCategoryAction(
            onOpenCategory = onOpenCategory,
            category = category
        )
    }

    InfoCategoryRow(category, onClick)
}
