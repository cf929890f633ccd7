package de.melbetor.festivalapp.ui.info

import de.melbetor.festivalapp.data.model.InfoLink

// Default content type: every item maps to null.
private object InfoLinkNullMapping : (InfoLink) -> Nothing? {
    /**
     * Returning null for every link places them all in one content-type group.
     */
    override fun invoke(link: InfoLink): Nothing? = null
}
