package de.melbetor.festivalapp.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil.compose.SubcomposeAsyncImage

import de.melbetor.festivalapp.ui.theme.OFTheme

/**
 * Artist photo from [url], cropped to fill [modifier]'s bounds. Without a URL, while loading and
 * when loading fails, a placeholder of the same bounds shows instead; [size] scales its glyph.
 */
@Composable
fun ArtistImage(url: String?, modifier: Modifier = Modifier, size: ArtistImageSize = ArtistImageSize.LARGE) {
    if (url.isNullOrBlank()) {
        Box(modifier) { ArtistImagePlaceholder(size) }
        return
    }
    // The photo is decorative; the artist's name is shown beside or over it.
    SubcomposeAsyncImage(
        model = url,
        contentDescription = null,
        modifier = modifier,
        loading = { ArtistImagePlaceholder(size) },
        error = { ArtistImagePlaceholder(size) },
        contentScale = ContentScale.Crop,
    )
}

@Composable
private fun ArtistImagePlaceholder(size: ArtistImageSize) {
    Box(Modifier.fillMaxSize().background(OFTheme.accent.copy(alpha = 0.35f)), contentAlignment = Alignment.Center) {
        Icon(
            Icons.Rounded.MusicNote,
            contentDescription = null,
            modifier = Modifier.size(if (size == ArtistImageSize.THUMBNAIL) 20.dp else 40.dp),
            tint = Color.White.copy(alpha = 0.7f),
        )
    }
}
