/*
 * Two Compose screens show FAQ data from the festival store supplied through LocalFestivalStore:
 * one lists a category's topics, the other shows one topic's text. The category screen passes the
 * tapped topic's id to onOpenTopic, which the detail screen takes as topicId. Both look up their
 * data by id on each composition and fall back to default titles or empty content when nothing
 * matches. Both draw a transparent scaffold and app bar over FestivalBackground, and the back icon
 * calls onBack.
 */
package de.melbetor.festivalapp.ui.info

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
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
import androidx.compose.ui.unit.dp

import de.melbetor.festivalapp.ui.LocalFestivalStore
import de.melbetor.festivalapp.ui.components.ContentLinkChips
import de.melbetor.festivalapp.ui.components.EmptyState
import de.melbetor.festivalapp.ui.components.FestivalBackground
import de.melbetor.festivalapp.ui.components.HairlineDivider
import de.melbetor.festivalapp.ui.components.LinkedText
import de.melbetor.festivalapp.ui.components.listHorizontalPadding
import de.melbetor.festivalapp.ui.theme.OFTheme
import de.melbetor.festivalapp.ui.theme.SymbolMap
import de.melbetor.festivalapp.ui.theme.displayStyle
import de.melbetor.festivalapp.util.openUrl

@Composable
fun InfoCategoryScreen(categoryId: String, onOpenTopic: (String) -> Unit, onBack: () -> Unit) {
    val store = LocalFestivalStore.current
    // An unknown categoryId gives null, so the title falls back to "Infos" and the list holds only
    // the trailing spacer.
    val category = store.faqCategories.firstOrNull { it.id == categoryId }
    Scaffold(
        modifier = Modifier.background(MaterialTheme.colorScheme.background),
        containerColor = Color.Transparent,
        topBar = {
            TopAppBar(title = { Text(category?.title ?: "Infos") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = OFTheme.neutral) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent))
        },
    ) { padding ->
        FestivalBackground { LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(listHorizontalPadding(), 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Rows are keyed by topic id so they keep their identity when the list changes;
            // LazyColumn rejects duplicate keys, so topic ids within one category must be unique.
            items(category?.topics.orEmpty(), key = { it.id }) { topic -> InfoTopicRow(topic) { onOpenTopic(topic.id) } }
            item { Spacer(Modifier.height(24.dp)) }
        } }
    }
}

@Composable
fun InfoDetailScreen(topicId: String, onBack: () -> Unit) {
    val store = LocalFestivalStore.current
    val context = LocalContext.current
    // Every category's topics are searched before the uncategorized ones, so if an id appears in
    // both, the categorized topic wins; with no match, title, icon and url are all null.
    val topic = (store.faqCategories.flatMap { it.topics } + store.faqUncategorized).firstOrNull { it.id == topicId }
    // The body comes from a separate map keyed by topicId, so it can still render when the topic
    // lookup fails; a missing entry becomes an empty string.
    val body = store.faqTopicBodies[topicId].orEmpty()
    // One paragraph per non-blank line of the body text
    val paragraphs = body.split("\n").map { it.trim() }.filter { it.isNotEmpty() }
    Scaffold(
        modifier = Modifier.background(MaterialTheme.colorScheme.background),
        containerColor = Color.Transparent,
        topBar = {
            TopAppBar(title = { Text(topic?.title ?: "Info") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = OFTheme.neutral) } },
                actions = { IconButton(onClick = { openUrl(context, topic?.url) }) { Icon(Icons.AutoMirrored.Outlined.OpenInNew, null, tint = OFTheme.neutralDim) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent))
        },
    ) { padding ->
        FestivalBackground { LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(listHorizontalPadding(), 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                Row(Modifier.padding(top = 8.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    // A 46dp rounded tile tinted with the accent at 16% alpha; SymbolMap.icon gets
                    // the raw icon name, which may be null.
                    Box(Modifier.size(46.dp).clip(RoundedCornerShape(14.dp)).background(OFTheme.accent.copy(alpha = 0.16f)), contentAlignment = Alignment.Center) {
                        Icon(SymbolMap.icon(topic?.icon), null, Modifier.size(24.dp), tint = OFTheme.accent)
                    }
                    // An unknown topic shows an empty heading here while the app bar shows "Info".
                    Text(topic?.title.orEmpty(), style = displayStyle(26))
                }
            }
            item { HairlineDivider() }
            // A body of only blank lines, for example "\n  \n", splits into pieces that all trim
            // to empty, so paragraphs is empty and the empty state is shown.
            if (paragraphs.isEmpty()) {
                item { EmptyState("Kein Info-Text", "Laut Datenstand ist für diesen Artikel kein hinterlegter Infotext vorhanden.") }
            } else {
                // Paragraphs have no key, so each is tracked by its position in the list.
                items(paragraphs) { paragraph -> LinkedText(paragraph) }
            }
            // The chips item is always added and gets an empty list when faqTopicLinks has no
            // entry for topicId.
            item { ContentLinkChips(store.faqTopicLinks[topicId].orEmpty()) }
            item { Spacer(Modifier.height(24.dp)) }
        } }
    }
}
