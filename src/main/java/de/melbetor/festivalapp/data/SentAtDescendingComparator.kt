/*
 * Orders inbox messages newest first by comparing their sent times with the arguments swapped.
 */
package de.melbetor.festivalapp.data

import de.melbetor.festivalapp.data.model.InboxMessage

private class SentAtDescendingComparator : Comparator<InboxMessage> {
    override fun compare(left: InboxMessage, right: InboxMessage): Int =
        right.sentAt.compareTo(left.sentAt)
}
