/*
 * Renders the festival news as a reusable card, a full list screen and a detail screen, all
 * reading from the store taken from LocalFestivalStore. The list shows each entry of store.news as
 * a NewsCard, asks the store whether that entry is unread, and hands only its id to onOpenNews.
 * The detail screen uses that id to look up the item, its paragraphs and its links. It also marks
 * the id read through NewsReadState and counts a telemetry event once per distinct id. Images load
 * through Coil, with the same tinted placeholder shown both while loading and on error.
 */
package de.melbetor.festivalapp.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import de.melbetor.festivalapp.data.NewsReadState
import de.melbetor.festivalapp.data.model.NewsItem
import de.melbetor.festivalapp.data.telemetry.Telemetry
import de.melbetor.festivalapp.ui.LocalFestivalStore
import de.melbetor.festivalapp.ui.components.ContentLinkChips
import de.melbetor.festivalapp.ui.components.FestivalBackground
import de.melbetor.festivalapp.ui.components.LinkedText
import de.melbetor.festivalapp.ui.components.MoreLinkLabel
import de.melbetor.festivalapp.ui.components.listHorizontalPadding
import de.melbetor.festivalapp.ui.theme.OFTheme
import de.melbetor.festivalapp.ui.theme.displayStyle
import de.melbetor.festivalapp.util.openUrl

/**
 * Target of the link at the end of the list screen, opened through openUrl.
 */
private const val NEWS_ARCHIVE_URL = "https://www.festival.example/news"

/**
 * Shows one news entry as a rounded, clickable card that screen readers treat as a single node. It
 * draws an optional image, an unread dot, the date, the title and the subtitle.
 */
@Composable
fun NewsCard(item: NewsItem, isUnread: Boolean = false, onClick: () -> Unit) {
    // The spoken label joins the unread flag, date, title and subtitle in that order and skips
    // empty date or subtitle. For example, an unread item with date "12. Juni", title "Line-up"
    // and an empty subtitle reads "Ungelesen, 12. Juni, Line-up".
    val accessibilityLabel = buildList {
        if (isUnread) add("Ungelesen")
        if (item.dateText.isNotEmpty()) add(item.dateText)
        add(item.title)
        if (item.subtitle.isNotEmpty()) add(item.subtitle)
    }.joinToString(", ")
    // Modifier order matters here. The clip comes first, so the background and the click ripple
    // both keep the 22dp rounded corners. clearAndSetSemantics then drops the children's own
    // semantics, so only the joined label is announced. Unread cards lay the accent colour at 16%
    // alpha over surfaceVariant, and compositeOver turns that into one solid colour.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(
                if (isUnread) OFTheme.accent.copy(alpha = 0.16f)
                    .compositeOver(MaterialTheme.colorScheme.surfaceVariant)
                else MaterialTheme.colorScheme.surfaceVariant,
            )
            .clickable(onClick = onClick)
            .clearAndSetSemantics { contentDescription = accessibilityLabel },
    ) {
        // Only shown when imageUrl is non-null: a full-width, 190dp-high image above the text,
        // rounded by the card's clip.
        item.imageUrl?.let { NewsImage(it, 190.dp) }
        Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The 8dp dot is always laid out and only turns transparent when the item is read, so
            // read and unread cards keep their text at the same indent.
            Box(
                Modifier
                    .padding(top = 5.dp)
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(if (isUnread) OFTheme.brandRed else Color.Transparent),
            )
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The date is optional, uppercased and kept to one line.
                if (item.dateText.isNotEmpty()) {
                    Text(
                        item.dateText.uppercase(),
                        color = OFTheme.accent,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // The title has no line limit and wraps fully, while the subtitle below is capped
                // at two lines.
                Text(item.title, style = displayStyle(20))
                if (item.subtitle.isNotEmpty()) {
                    Text(
                        item.subtitle,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}

/**
 * Loads an image at full width and a fixed height, cropping it to fill that box. The placeholder
 * is used for both loading and error, so the slot keeps its height even if the image never
 * arrives. There is no content description: in the card the parent label covers it.
 */
@Composable
private fun NewsImage(url: String, height: Dp) {
    SubcomposeAsyncImage(
        model = url,
        contentDescription = null,
        modifier = Modifier.fillMaxWidth().height(height),
        loading = { NewsImagePlaceholder() },
        error = { NewsImagePlaceholder() },
        contentScale = ContentScale.Crop,
    )
}

/**
 * Fills whatever bounds its caller gives it, here the image slot, with a translucent accent colour
 * and a centred image icon. It is internal, so other screens in the module can reuse it.
 */
@Composable
internal fun NewsImagePlaceholder() {
    Box(Modifier.fillMaxSize().background(OFTheme.accent.copy(alpha = 0.35f)), contentAlignment = Alignment.Center) {
        Icon(
            Icons.Rounded.Image,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = Color.White.copy(alpha = 0.7f),
        )
    }
}

/** Vollständige News-Liste. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewsListScreen(onOpenNews: (String) -> Unit, onBack: () -> Unit) {
    // The store and the context are read during composition, and the context is used only to open
    // the archive link.
    val store = LocalFestivalStore.current
    val context = LocalContext.current

    Scaffold(
        modifier = Modifier.background(MaterialTheme.colorScheme.background),
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Alle News", style = displayStyle(32))
                        Text(
                            "Das Neueste vom Festival",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Zurück")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
        },
        containerColor = Color.Transparent,
    ) { inner ->
        FestivalBackground {
            // padding(inner) keeps the list below the top bar. The horizontal padding comes from
            // the shared listHorizontalPadding, so this list lines up with the app's other lists.
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(inner),
                contentPadding = PaddingValues(
                    horizontal = listHorizontalPadding(),
                    vertical = 8.dp,
                ),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Ids serve as list keys, so two items with the same id make LazyColumn throw.
                items(store.news, key = { it.id }) { item ->
                    val unread = store.isNewsItemUnread(item)
                    // Only the id leaves this screen. The detail screen finds everything else
                    // again from the store.
                    NewsCard(item, isUnread = unread) {
                        onOpenNews(item.id)
                    }
                }
                // After every news card comes one link to the full archive, then a 24dp spacer so
                // the last row is not flush with the bottom edge.
                item {
                    MoreLinkLabel(
                        "Alle News auf festival.example",
                        modifier = Modifier.padding(top = 4.dp),
                        icon = Icons.AutoMirrored.Rounded.OpenInNew,
                        onClick = { openUrl(context, NEWS_ARCHIVE_URL) },
                    )
                }
                item { Spacer(Modifier.height(24.dp)) }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewsDetailScreen(newsId: String, onBack: () -> Unit) {
    val store = LocalFestivalStore.current
    val context = LocalContext.current
    // newsItem may return null, which is handled inside the content below. Bodies and links are
    // maps keyed by id, and a missing key becomes an empty list.
    val item = store.newsItem(newsId)
    val paragraphs = store.newsBodies[newsId].orEmpty()
    val links = store.newsLinks[newsId].orEmpty()
    // Keyed on newsId, this runs when the screen enters composition and again only if the id
    // changes. Recompositions therefore neither re-mark the item nor count the telemetry event
    // twice.
    LaunchedEffect(newsId) {
        NewsReadState.markRead(newsId)
        Telemetry.count("news.detail")
    }
    // The top bar is built even when the item is missing, so back navigation still works. The
    // browser action passes item?.articleUrl, which is null in that case.
    Scaffold(
        modifier = Modifier.background(MaterialTheme.colorScheme.background),
        topBar = {
            TopAppBar(
                title = { Text("News", style = displayStyle(32), maxLines = 1) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Zurück")
                    }
                },
                actions = {
                    IconButton(onClick = { openUrl(context, item?.articleUrl) }) {
                        Icon(Icons.AutoMirrored.Rounded.OpenInNew, contentDescription = "Im Browser öffnen")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
        },
        containerColor = Color.Transparent,
    ) { inner ->
        FestivalBackground {
            // With no item for this id, only the background is drawn under the top bar.
            if (item == null) return@FestivalBackground
            LazyColumn(
                Modifier.fillMaxSize().padding(inner),
                contentPadding = PaddingValues(
                    horizontal = listHorizontalPadding(),
                    vertical = 8.dp,
                ),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                // The image is added only when imageUrl exists, and largeImageUrl is preferred
                // when set. The Box supplies the rounded clip that the card would otherwise give.
                if (item.imageUrl != null) {
                    item {
                        Box(Modifier.clip(RoundedCornerShape(22.dp))) {
                            NewsImage(item.largeImageUrl ?: item.imageUrl, 220.dp)
                        }
                    }
                }
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The date, title and subtitle share one lazy item, so they scroll as a
                        // block. They use larger styles than the card and no line limits.
                        if (item.dateText.isNotEmpty()) {
                            Text(
                                item.dateText.uppercase(),
                                color = OFTheme.accent,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                        Text(item.title, style = displayStyle(28))
                        if (item.subtitle.isNotEmpty()) {
                            Text(
                                item.subtitle,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.titleMedium,
                            )
                        }
                    }
                }
                item { HorizontalDivider() }
                // With no stored paragraphs, the teaser and a pointer to the website stand in.
                // Otherwise each paragraph becomes its own lazy item, rendered by LinkedText.
                if (paragraphs.isEmpty()) {
                    item { NewsFallbackText(item) }
                } else {
                    items(paragraphs) { paragraph ->
                        LinkedText(paragraph)
                    }
                }
                // The link chips item is added whether or not links is empty.
                item { ContentLinkChips(links) }
                item { Spacer(Modifier.height(24.dp)) }
            }
        }
    }
}

/** Ersatztext, wenn für den Beitrag kein Text vorliegt. */
@Composable
private fun NewsFallbackText(item: NewsItem) {
    // The teaser appears only when it is non-empty, and the note about the full article always
    // follows it, so this block is never blank.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (item.teaser.isNotEmpty()) {
            Text(
                item.teaser,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        Text(
            "Den vollständigen Beitrag findest du auf festival.example.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
