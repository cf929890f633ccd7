/*
 * Builds the info tab: a top bar whose search toggle switches the body between a browsable feed
 * and a live FAQ search, both read from the store provided through LocalFestivalStore. The feed is
 * a single LazyColumn that stacks a festival card, an optional shop row, highlights, FAQ
 * categories and loose topics, social buttons, sponsors, legal links and footer cards. Each
 * optional section appears only when its store data is non-null or non-empty. SearchResults
 * flattens every category's topics plus the uncategorized ones and filters them by the normalised
 * query. Both paths share the row composables and report taps as ids through InfoScreen's
 * callbacks, while links open via openUrl.
 */
package de.melbetor.festivalapp.ui.info

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ConfirmationNumber
import androidx.compose.material.icons.rounded.Place
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import de.melbetor.festivalapp.data.model.InfoCategory
import de.melbetor.festivalapp.data.model.InfoLink
import de.melbetor.festivalapp.data.model.InfoTopic
import de.melbetor.festivalapp.ui.LocalFestivalStore
import de.melbetor.festivalapp.ui.info.ComposableSingletonsInfoScreen.FaqHeader
import de.melbetor.festivalapp.ui.info.ComposableSingletonsInfoScreen.FooterCard
import de.melbetor.festivalapp.ui.info.ComposableSingletonsInfoScreen.InfoHighlights
import de.melbetor.festivalapp.ui.info.ComposableSingletonsInfoScreen.InfoNotLoadedContent
import de.melbetor.festivalapp.ui.info.ComposableSingletonsInfoScreen.InfoScreenTitle
import de.melbetor.festivalapp.ui.info.ComposableSingletonsInfoScreen.SearchLeadingIcon
import de.melbetor.festivalapp.ui.info.ComposableSingletonsInfoScreen.SearchPlaceholder
import de.melbetor.festivalapp.ui.info.ComposableSingletonsInfoScreen.SettingsIcon
import de.melbetor.festivalapp.ui.info.ComposableSingletonsSettingsScreen.VersionCard
import de.melbetor.festivalapp.ui.components.EssentialsRow
import de.melbetor.festivalapp.ui.components.FestivalBackground
import de.melbetor.festivalapp.ui.components.OFCard
import de.melbetor.festivalapp.ui.components.MelbeTorMark
import de.melbetor.festivalapp.ui.components.SectionTitle
import de.melbetor.festivalapp.ui.components.listHorizontalPadding
import de.melbetor.festivalapp.ui.theme.OFTheme
import de.melbetor.festivalapp.ui.theme.SymbolMap
import de.melbetor.festivalapp.ui.theme.displayStyle
import de.melbetor.festivalapp.util.openUrl

/**
 * Navigation is left to the caller: category and topic taps pass the item's id to onOpenCategory
 * or onOpenTopic, and the settings button calls onOpenSettings.
 */
@Composable
fun InfoScreen(
    onOpenCategory: (String) -> Unit,
    onOpenTopic: (String) -> Unit,
    onOpenSettings: () -> Unit
) {
    val store = LocalFestivalStore.current
    val context = LocalContext.current
    // Both values use rememberSaveable, so an open search and its text survive rotation and
    // process recreation. The query starts empty and search starts closed.
    var query by rememberSaveable { mutableStateOf("") }
    var searchOpen by rememberSaveable { mutableStateOf(false) }

    Scaffold(
        modifier = Modifier.background(MaterialTheme.colorScheme.background),
        topBar = {
            TopAppBar(
                title = { InfoScreenTitle() },
                actions = {
                    IconButton(onClick = { searchOpen = !searchOpen; if (!searchOpen) query = "" }) {
                        // The icon and its content description both follow searchOpen, so the same
                        // button reads as close while search is shown and as search otherwise.
                        Icon(
                            if (searchOpen) Icons.Rounded.Close else Icons.Rounded.Search,
                            if (searchOpen) "Suche schließen" else "Infos & FAQ durchsuchen"
                        )
                    }
                    IconButton(onClick = onOpenSettings) { SettingsIcon() }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
            )
        },
        containerColor = Color.Transparent
    ) { padding ->
        FestivalBackground {
            // The Scaffold padding is applied inside FestivalBackground, so the background fills
            // the area behind the transparent top bar while the content starts below it.
            Column(modifier = Modifier.fillMaxSize().padding(padding)) {
                if (searchOpen) {
                    // The requester is remembered inside the searchOpen branch, so a new one is
                    // created each time search opens and dropped when it closes.
                    val focusRequester = remember { FocusRequester() }
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        singleLine = true,
                        placeholder = { SearchPlaceholder() },
                        leadingIcon = { SearchLeadingIcon() },
                        shape = CircleShape,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 4.dp)
                            .focusRequester(focusRequester)
                    )
                    // Keyed on Unit, the effect runs once per entry into the search branch and
                    // puts the cursor in the field. If requestFocus throws, for example because
                    // the requester is not yet attached, runCatching swallows the error and the
                    // field is left unfocused instead of crashing the screen.
                    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }
                    // The results list fills the rest of the column below the field.
                    SearchResults(
                        query = query,
                        categories = store.faqCategories,
                        uncategorized = store.faqUncategorized,
                        onOpenCategory = onOpenCategory,
                        onOpenTopic = onOpenTopic
                    )
                } else {
                    // This is the browsing feed: one lazy list in a fixed order with 18 dp between
                    // entries. Sections whose data is missing are simply not emitted.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(horizontal = listHorizontalPadding(), vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(18.dp)
                    ) {
                        item { FestivalCard() }

                        // Gated on the same shopLink the row opens, so the row
                        // never shows without a working target.
                        if (store.shopLink != null) {
                            item {
                                // The click reads store.shopLink again at tap time through the
                                // safe call, so openUrl receives whatever urlString is current at
                                // that moment.
                                EssentialsRow(
                                    icon = Icons.Rounded.ConfirmationNumber,
                                    label = "Tickets & Merch",
                                    subtitle = "Im offiziellen Open Flair Shop",
                                    trailing = "Öffnen",
                                    onClick = { openUrl(context, store.shopLink?.urlString) }
                                )
                            }
                        }

                        item { InfoHighlights() }
                        item { FaqHeader() }

                        // The placeholder card replaces the rows only when both FAQ lists are
                        // empty. One category with no loose topics, or the reverse, is enough to
                        // list them.
                        if (store.faqCategories.isEmpty() && store.faqUncategorized.isEmpty()) {
                            item { InfoNotLoadedCard() }
                        } else {
                            // Category, topic and legal-link ids share this LazyColumn's key
                            // space, so each key carries the kind of its list.
                            items(items = store.faqCategories, key = { "category:${it.id}" }) { category ->
                                InfoCategoryRow(category) { onOpenCategory(category.id) }
                            }
                            // Loose topics follow all categories, in store order.
                            items(items = store.faqUncategorized, key = { "topic:${it.id}" }) { topic ->
                                InfoTopicRow(topic) { onOpenTopic(topic.id) }
                            }
                        }

                        if (store.socialLinks.isNotEmpty()) {
                            item {
                                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                                    SectionTitle("Social Media")
                                    // Social buttons are laid out eagerly in a horizontally
                                    // scrolling Row rather than a lazy list, so every link is
                                    // composed even when off screen. The scroll state is
                                    // remembered within this one lazy item.
                                    Row(
                                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                                        modifier = Modifier.horizontalScroll(rememberScrollState())
                                    ) {
                                        store.socialLinks.forEach { SocialButton(it) }
                                    }
                                }
                            }
                        }

                        // The whole sponsor block is a single lazy item, so SponsorWall receives
                        // the full list at once.
                        if (store.sponsors.isNotEmpty()) {
                            item {
                                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                                    SectionTitle(
                                        title = "Sponsoren & Partner",
                                        subtitle = "Das Open Flair wird möglich durch"
                                    )
                                    SponsorWall(store.sponsors)
                                }
                            }
                        }

                        if (store.legalLinks.isNotEmpty()) {
                            // Each legal link becomes its own lazy item, placed after social and
                            // sponsors and before the footer and version cards.
                            items(items = store.legalLinks, key = { "legal:${it.id}" }) { link ->
                                LegalRow(link)
                            }
                        }

                        item { FooterCard() }
                        item { VersionCard() }
                    }
                }
            }
        }
    }
}

/**
 * Header card on a brand-red gradient. The year and dates come from the store, while the place and
 * description lines are fixed text.
 */
@Composable
internal fun FestivalCard() {
    val store = LocalFestivalStore.current
    OFCard(color = OFTheme.brandRed, gradient = true) {
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            MelbeTorMark(size = 64.dp, glass = true)
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("OPEN FLAIR ${store.festivalYear}", style = displayStyle(30), color = Color.White)
                Text(store.festivalDates, style = MaterialTheme.typography.titleMedium, color = Color.White)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.Place, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White.copy(alpha = 0.85f))
                    Text("Eschwege – im Dreieck Kassel · Göttingen · Erfurt", style = MaterialTheme.typography.bodyMedium, color = Color.White.copy(alpha = 0.85f))
                }
                Text("Eines der größten ehrenamtlich organisierten Festivals Deutschlands – seit 1985.",
                    style = MaterialTheme.typography.bodyMedium, color = Color.White.copy(alpha = 0.85f))
            }
        }
    }
}

/**
 * The whole card is the tap target. The subtitle shows the topic count, so a category with 5
 * topics renders "5 Themen".
 */
@Composable
fun InfoCategoryRow(category: InfoCategory, onClick: () -> Unit) {
    // Neutral card chrome; the icon carries the accent.
    OFCard(padding = 16.dp, onClick = onClick) {
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(SymbolMap.icon(category.icon), contentDescription = null, modifier = Modifier.size(28.dp), tint = OFTheme.accent)
            // weight(1f) takes the remaining width, which keeps the arrow pinned to the right edge
            // however long the title is.
            Column(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.weight(1f)) {
                Text(category.title, style = MaterialTheme.typography.titleSmall)
                Text("${category.topics.size} Themen", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Same layout as InfoCategoryRow but with a smaller 24 dp icon and a single title line. It is used
 * for loose topics in the feed and for every search result.
 */
@Composable
fun InfoTopicRow(topic: InfoTopic, onClick: () -> Unit) {
    OFCard(padding = 16.dp, onClick = onClick) {
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(SymbolMap.icon(topic.icon), contentDescription = null, modifier = Modifier.size(24.dp), tint = OFTheme.accent)
            Text(topic.title, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
            Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Shown when the store has neither FAQ categories nor uncategorized topics.
 */
@Composable
fun InfoNotLoadedCard() {
    OFCard {
        InfoNotLoadedContent()
    }
}

/**
 * Each social link is a 56 dp red circle with its icon above the title. Tapping anywhere in the
 * column opens the link's urlString.
 */
@Composable
private fun SocialButton(link: InfoLink) {
    val context = LocalContext.current
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        modifier = Modifier.clickable { openUrl(context, link.urlString) }
    ) {
        Box(
            modifier = Modifier.size(56.dp).clip(CircleShape).background(OFTheme.brandRed),
            contentAlignment = Alignment.Center
        ) {
            // Branch order sets precedence: a remote imageUrl wins over a bundled asset, and
            // isAsset wins over the symbol fallback. The symbol fallback is the only branch tinted
            // white.
            when {
                link.imageUrl != null -> AsyncImage(model = link.imageUrl, contentDescription = null, modifier = Modifier.size(28.dp), contentScale = ContentScale.Fit)
                link.isAsset -> AsyncImage(model = "file:///android_asset/${link.icon}.svg", contentDescription = null, modifier = Modifier.size(26.dp), contentScale = ContentScale.Fit)
                else -> Icon(SymbolMap.icon(link.icon), contentDescription = null, modifier = Modifier.size(26.dp), tint = Color.White)
            }
        }
        Text(link.title, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * The whole card opens urlString, and the trailing open-in-new icon marks it as an outside link
 * rather than in-app navigation.
 */
@Composable
internal fun LegalRow(link: InfoLink) {
    val context = LocalContext.current
    OFCard(padding = 16.dp, onClick = { openUrl(context, link.urlString) }) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(SymbolMap.icon(link.icon), contentDescription = null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(link.title, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
            Icon(Icons.AutoMirrored.Rounded.OpenInNew, contentDescription = null, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Holds no state of its own and recomputes the match list from the current query on each
 * recomposition.
 */
@Composable
private fun SearchResults(
    query: String,
    categories: List<InfoCategory>,
    uncategorized: List<InfoTopic>,
    onOpenCategory: (String) -> Unit,
    onOpenTopic: (String) -> Unit
) {
    // Trimming and lowercasing normalise the query, so "  Camping " searches for "camping".
    // searchText is matched as stored, with no case folding on that side.
    val q = query.trim().lowercase()
    // A blank query yields no matches and falls through to the browse branch below. Otherwise
    // every category's topics are flattened, followed by the uncategorized ones, and those whose
    // searchText contains q are kept in that order.
    val matches = if (q.isEmpty()) emptyList() else
        (categories.flatMap { it.topics } + uncategorized).filter { it.searchText.contains(q) }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = listHorizontalPadding(), vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // A blank or whitespace-only query shows the same category and topic rows as the feed,
        // without the other sections.
        if (q.isEmpty()) {
            items(items = categories, key = { "category:${it.id}" }) { category ->
                InfoCategoryRow(category) { onOpenCategory(category.id) }
            }
            items(items = uncategorized, key = { "topic:${it.id}" }) { topic ->
                InfoTopicRow(topic) { onOpenTopic(topic.id) }
            }
        } else if (matches.isEmpty()) {
            item {
                // Echoes the raw query, surrounding spaces included, between German-style
                // quotation marks.
                Text("Keine Treffer für \u201E$query\u201C",
                    style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 28.dp), textAlign = TextAlign.Center)
            }
        } else {
            // Only topics are matched here; categories themselves never appear as results. A
            // matched topic opens through onOpenTopic just as it does in the feed.
            items(items = matches, key = { it.id }) { topic ->
                InfoTopicRow(topic) { onOpenTopic(topic.id) }
            }
        }
    }
}
