package de.melbetor.festivalapp.ui.inbox

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat

import de.melbetor.festivalapp.data.model.InboxMessage
import de.melbetor.festivalapp.ui.LocalFestivalStore
import de.melbetor.festivalapp.ui.components.FestivalBackground
import de.melbetor.festivalapp.ui.components.OFCard
import de.melbetor.festivalapp.ui.components.listHorizontalPadding
import de.melbetor.festivalapp.ui.theme.OFTheme
import de.melbetor.festivalapp.util.DeepLink
import de.melbetor.festivalapp.util.openUrl

/** Posteingang: empfangene Nachrichten, neueste zuerst. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InboxScreen(onOpenLink: (DeepLink) -> Unit, onBack: () -> Unit) {
    val store = LocalFestivalStore.current
    val context = LocalContext.current
    val notificationsAllowed = NotificationManagerCompat.from(context).areNotificationsEnabled()

    Scaffold(
        modifier = Modifier.background(MaterialTheme.colorScheme.background),
        topBar = {
            TopAppBar(
                title = inboxTitleText,
                navigationIcon = { IconButton(onClick = onBack, content = inboxBackIcon) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
        },
        containerColor = Color.Transparent,
    ) { inner ->
        FestivalBackground {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(inner),
                contentPadding = PaddingValues(horizontal = listHorizontalPadding(), vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                if (!notificationsAllowed) {
                    item {
                        Button(
                            onClick = {
                                context.startActivity(
                                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
                                )
                            },
                            content = inboxSettingsButtonText,
                        )
                    }
                }
                if (store.inbox.isEmpty()) {
                    item(content = inboxEmptyItem)
                }
                items(store.inbox, key = { it.id }) { message ->
                    InboxMessageRow(message, isUnread = store.isInboxMessageUnread(message)) {
                        store.markInboxMessageRead(message)
                        // The in-app destination wins; the external URL is the fallback.
                        message.link?.let(onOpenLink) ?: openUrl(context, message.externalUrl)
                    }
                }
                item(content = inboxSpacerItem)
            }
        }
    }
}

@Composable
private fun InboxMessageRow(message: InboxMessage, isUnread: Boolean, onClick: () -> Unit) {
    OFCard(onClick = onClick) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Always laid out, transparent once read, so the text keeps its indent.
            Box(
                Modifier
                    .padding(top = 6.dp)
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(if (isUnread) OFTheme.brandRed else Color.Transparent)
                    .then(if (isUnread) Modifier.semantics { contentDescription = "Ungelesen" } else Modifier),
            )
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(message.title, style = MaterialTheme.typography.titleMedium)
                if (message.body.isNotEmpty()) {
                    Text(
                        message.body,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}

/** Hinweis, solange der Posteingang leer ist. */
@Composable
fun EmptyInboxCard() {
    OFCard { inboxEmptyStateRow() }
}

/** Glocke mit der Zahl ungelesener Nachrichten; ohne ungelesene kein Badge. */
@Composable
fun InboxBellButton(unreadCount: Int, onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        BadgedBox(
            badge = {
                if (unreadCount > 0) {
                    Badge(containerColor = OFTheme.brandRed) { Text("$unreadCount") }
                }
            },
        ) {
            Icon(Icons.Rounded.Notifications, contentDescription = "Nachrichten")
        }
    }
}
