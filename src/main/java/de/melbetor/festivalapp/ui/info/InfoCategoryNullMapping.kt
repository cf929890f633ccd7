package de.melbetor.festivalapp.ui.info

import de.melbetor.festivalapp.data.model.InfoCategory

// Default content type: every item maps to null.
private object InfoCategoryNullMapping : (InfoCategory) -> Nothing? {
    /**
     * Returning null for every category places them all in one content-type group.
     */
    override fun invoke(category: InfoCategory): Nothing? = null
}
