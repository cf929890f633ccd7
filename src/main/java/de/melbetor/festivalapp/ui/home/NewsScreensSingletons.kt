/*
 * Collects the fixed composable slots used by the news list and news detail screens: image
 * placeholders, app bar titles and back icons, a link icon, a divider and spacers. Each is a
 * private top-level lambda, so it is built once and the same instance is reused on every
 * recomposition.
 */
package de.melbetor.festivalapp.ui.home

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

import de.melbetor.festivalapp.ui.theme.OFTheme

/**
 * Matches the loading slot of Coil's SubcomposeAsyncImage, which passes in the Loading state. The
 * state is ignored.
 */
private val newsLoadingPlaceholder: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit =
    { NewsImagePlaceholder() }

/**
 * Draws the same placeholder as the loading slot, so a failed image looks the same as one that is
 * still loading.
 */
private val newsErrorPlaceholder: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit =
    { NewsImagePlaceholder() }

private val newsTitleText: @Composable () -> Unit = {
    Text("News")
}

private val newsBackIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Zurück")
}

private val newsSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(24.dp))
}

private val newsDetailTitleText: @Composable () -> Unit = {
    Text("News")
}

private val newsDetailBackIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Zurück")
}

/**
 * Tinted with the theme accent to mark the link action. Unlike the decorative icon on the home
 * screen, it has a content description for screen readers.
 */
private val newsLinkIcon: @Composable () -> Unit = {
    Icon(
        Icons.Rounded.Link,
        contentDescription = "Auf festival-site.example öffnen",
        tint = OFTheme.accent,
    )
}

private val newsDivider: @Composable LazyItemScope.() -> Unit = {
    HorizontalDivider()
}

private val newsDetailSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(24.dp))
}
