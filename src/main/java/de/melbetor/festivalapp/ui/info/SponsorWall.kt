/*
 * Lays out sponsors as a grid of tappable logo chips, three per row. SponsorWall splits the list
 * into rows and gives every chip and padding slot equal weight. SponsorChip draws one chip and
 * passes its URL string to openUrl on tap, and SponsorPlaceholder stands in whenever no logo is
 * shown. An empty list yields an empty Column.
 */
package de.melbetor.festivalapp.ui.info

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.LocationCity
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import de.melbetor.festivalapp.data.model.Sponsor
import de.melbetor.festivalapp.util.openUrl

/**
 * Sponsor-Sektion der Info-Tab: 3 Spalten, Logo-Chips
 * (surfaceVariant, 14dp) mit Fallback-Icon bei fehlendem/fehlgeschlagenem
 * Logo, antippbar → URL.
 */
@Composable
fun SponsorWall(sponsors: List<Sponsor>) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // For example, seven sponsors become rows of three, three and one, so the last row gets
        // two empty slots.
        sponsors.chunked(3).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Weight 1f on every cell splits the row width equally, so the columns line up
                // across rows.
                row.forEach { sponsor ->
                    SponsorChip(sponsor = sponsor, modifier = Modifier.weight(1f))
                }
                // Leere Rest-Slots halten das 3-Spalten-Raster über Zeilen hinweg
                repeat(3 - row.size) {
                    Box(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

@Composable
private fun SponsorChip(sponsor: Sponsor, modifier: Modifier = Modifier) {
    // The context is read here during composition because the click lambda runs outside
    // composition and cannot read the CompositionLocal itself.
    val context = LocalContext.current
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable { openUrl(context, sponsor.urlString) }
            .padding(horizontal = 12.dp, vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Copying the logo into a local lets the null check smart-cast it for the image model.
        val logo = sponsor.logo
        if (logo != null) {
            // The loading and error states both reuse the placeholder, so a chip keeps its 44dp
            // height while the image is pending or after it fails.
            SubcomposeAsyncImage(
                model = logo,
                contentDescription = sponsor.name,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp),
                loading = { SponsorPlaceholder() },
                error = { SponsorPlaceholder() },
                contentScale = ContentScale.Fit,
            )
        } else {
            SponsorPlaceholder()
        }
    }
}

@Composable
internal fun SponsorPlaceholder() {
    // The placeholder has the same full width and 44dp height as the logo image, so chips with and
    // without a logo line up.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is decorative, so it has no content description and is tinted to contrast with
        // the chip background.
        Icon(
            imageVector = Icons.Rounded.LocationCity,
            contentDescription = null,
            modifier = Modifier.size(30.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
