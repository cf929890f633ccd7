package de.melbetor.festivalapp.data.model

import de.melbetor.festivalapp.util.DeepLink
import java.time.Instant

/** A message shown in the inbox. */
data class InboxMessage(
    val id: String,
    val title: String,
    val body: String,
    val sentAt: Instant,
    /** In-app destination, if any. */
    val link: DeepLink? = null,
    /** External URL destination, if any. */
    val externalUrl: String? = null,
) {
    /**
     * True when either destination is set; a message may carry both a link and an external URL.
     */
    val hasDestination get() = link != null || externalUrl != null
}
