/*
 * Zero-argument handler that, when invoked, hands the stored category's id to onOpenCategory.
 */
package de.melbetor.festivalapp.ui.info

import de.melbetor.festivalapp.data.model.InfoCategory

private class OpenSearchCategoryAction(
    private val onOpenCategory: (String) -> Unit,
    private val category: InfoCategory,
) : () -> Unit {
    override fun invoke() {
        onOpenCategory(category.id)
    }
}
