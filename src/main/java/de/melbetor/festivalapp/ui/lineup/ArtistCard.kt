/*
 * Draws one lineup card for an artist group: the image, a dark gradient, the name over the image,
 * a favorite star button, and a footer with the first genre and the day labels. ArtistCard limits
 * font scaling by providing a changed LocalDensity, then hands off to CardContent. CardContent
 * reads the store from LocalFestivalStore for favorite state, genre color overrides and the list
 * of days. scheduleLabel turns the group's slots into the footer text. Image and footer heights
 * are fixed, so the font cap keeps text within that space.
 */
package de.melbetor.festivalapp.ui.lineup

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import de.melbetor.festivalapp.data.model.ArtistGroup
import de.melbetor.festivalapp.ui.LocalFestivalStore
import de.melbetor.festivalapp.ui.components.ArtistImage
import de.melbetor.festivalapp.ui.components.TagPill
import de.melbetor.festivalapp.ui.theme.OFTheme

/**
 * Upper bound for the font scale inside the card, so a system font scale of 1.5 is drawn at 1.3.
 */
private const val MaxFontScale = 1.3f
private val ImageHeight = 132.dp
private val FooterHeight = 44.dp
private val ScrimHeight = 72.dp

@Composable
fun ArtistCard(group: ArtistGroup, onClick: () -> Unit) {
    val base = LocalDensity.current
    // Schriftskalierung auf MaxFontScale begrenzen
    val capped = if (base.fontScale <= MaxFontScale) base else Density(base.density, MaxFontScale)
    // The capped density applies only inside this block, so it covers all text in CardContent,
    // TagPill and ArtistImage but nothing outside the card.
    CompositionLocalProvider(LocalDensity provides capped) {
        CardContent(group = group, onClick = onClick)
    }
}

@Composable
private fun CardContent(group: ArtistGroup, onClick: () -> Unit) {
    val store = LocalFestivalStore.current
    val highlight = group.isHighlight
    // For top acts, the accent color at 16% alpha is blended over surfaceVariant to give an opaque
    // tint; other cards use plain surfaceVariant.
    val cardBg = if (highlight) {
        OFTheme.accent.copy(alpha = 0.16f).compositeOver(MaterialTheme.colorScheme.surfaceVariant)
    } else {
        MaterialTheme.colorScheme.surfaceVariant
    }
    // clip comes before background and clickable, so both the fill and the click ripple follow the
    // rounded corners.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(18.dp))
            .background(cardBg)
            .clickable(onClick = onClick),
    ) {
        // Bild + Overlays
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(ImageHeight),
        ) {
            // Box stacks its children in declaration order, so the image is drawn first and the
            // scrim, name and star sit on top of it.
            ArtistImage(group.imageUrl, modifier = Modifier.fillMaxSize())
            // Untere Abdunklung für lesbaren Namen
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(ScrimHeight)
                    .background(
                        Brush.verticalGradient(
                            0.5f to Color.Transparent,
                            1f to Color.Black.copy(alpha = 0.80f),
                        ),
                    ),
            )
            // Name unten links vor dem Bild (zwei Zeilen, dann Ellipsis)
            val name = group.artist
            Text(
                text = name,
                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
                color = Color.White,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 10.dp, end = 10.dp, bottom = 8.dp)
                    .semantics {
                        // Highlighted groups get ", Top-Act" added to the name, so screen readers
                        // announce what the tint shows.
                        contentDescription = if (highlight) "$name, Top-Act" else name
                    },
            )
            // Favoriten-Stern
            IconButton(
                onClick = { store.toggleFavorite(group) },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp)
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.35f)),
            ) {
                // The favorite state picks the filled or the outlined star; the button's onClick
                // only toggles it through the store.
                val starred = store.isFavorite(group)
                Icon(
                    if (starred) Icons.Rounded.Star else Icons.Rounded.StarBorder,
                    contentDescription = "Favorit",
                    tint = OFTheme.accent,
                    modifier = Modifier.size(20.dp),
                )
            }
        }
        // Fußzeile: Genre-Pill links, Tagesabkürzung rechts
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(FooterHeight)
                .padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only the first genre is shown; an empty genre list falls through to the Spacer
            // branch.
            val genre = group.genres.firstOrNull()
            if (genre != null) {
                // Store overrides are passed in with the genre, so the pill color can differ from
                // the theme default.
                val genreColor = OFTheme.genreColor(genre, store.genreColorOverrides)
                // weight with fill = false lets the pill shrink when space is short, so the day
                // label stays visible; the pill does not stretch when space is free.
                TagPill(
                    text = genre,
                    color = genreColor,
                    compact = true,
                    maxLines = 1,
                    modifier = Modifier.weight(1f, fill = false).padding(end = 6.dp),
                )
            } else {
                // With only one child, SpaceBetween would put the day label at the start; the
                // empty Spacer keeps it at the right end.
                Spacer(Modifier)
            }
            Text(text = scheduleLabel(group), style = MaterialTheme.typography.labelSmall, maxLines = 1)
        }
    }
}

/** Tagesbezeichnung(en) in Reihenfolge des ersten Auftritts. */
@Composable
private fun scheduleLabel(group: ArtistGroup): String {
    val store = LocalFestivalStore.current
    val days = mutableListOf<String>()
    // Walks the slots in group.sorted and keeps each label once, in order of first appearance:
    // days A, B, A give "A/B". A dayId not found in store.days shows "—", and a group with no
    // slots gives an empty string.
    for (slot in group.sorted) {
        val day = store.days.firstOrNull { it.id == slot.dayId }
        val label = day?.weekdayShort ?: "—"
        if (label !in days) days.add(label)
    }
    return days.joinToString("/")
}
