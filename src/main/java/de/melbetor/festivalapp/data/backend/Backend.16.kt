package de.melbetor.festivalapp.data.backend

import de.melbetor.festivalapp.data.model.InboxMessage
import de.melbetor.festivalapp.util.DeepLink
import java.time.Instant
import kotlinx.serialization.Serializable

// This file shows part of the object Backend, the part that holds the notification DTO and
// its conversion to an inbox message. Members used here but declared elsewhere in the object:
//   private Backend()
//   fun parseDate(s: String): Instant?
//   class PushDataDto
object Backend {

    @Serializable
    data class NotificationDto(
        val id: String,
        val title: String,
        val body: String = "",
        val sentAt: String,
        val data: PushDataDto? = null,
    ) {
        /**
         * A getter, so each access builds a new InboxMessage.
         */
        val asInboxMessage: InboxMessage
            get() {
                // A direct deeplink wins; otherwise the structured link is used
                val link = data?.deeplink?.let { DeepLink.from(it) }
                    ?: data?.link?.let {
                        // This is also reached when a deeplink is present but DeepLink.from
                        // returns null for it.
                        DeepLink.fromLink(type = it.type, id = it.id, artistId = it.artistId)
                    }
                // An unparseable sentAt falls back to Instant.EPOCH, so the message is still built
                // rather than dropped.
                return InboxMessage(
                    id = id,
                    title = title,
                    body = body,
                    receivedAt = parseDate(sentAt) ?: Instant.EPOCH,
                    deepLink = link,
                    externalUrl = DeepLink.externalUrl(data?.deeplink, link),
                )
            }
    }
}
