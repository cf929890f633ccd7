/*
 * Draws one category row of a lazy list by index and reports clicks on it through onOpenCategory.
 */
package de.melbetor.festivalapp.ui.info

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.melbetor.festivalapp.data.model.InfoCategory

class SearchResultsCategoryItem(
    private val items: List<InfoCategory>,
    private val onOpenCategory: (InfoCategory) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        // The click lambda captures the category read here, so the callback gets the row that was
        // drawn and does not look up the index again.
        InfoCategoryRow(category = category, onClick = { onOpenCategory(category) })
    }
}
