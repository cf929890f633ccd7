/*
 * Supplies the loading and error slot content for a Coil subcompose image showing sponsor logos.
 * Both draw SponsorPlaceholder and ignore their scope and state arguments, so a failed load looks
 * the same as one still in progress.
 */
package de.melbetor.festivalapp.ui.info

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

/** Placeholder content shown while a sponsor logo loads or when it fails to load. */
internal object ComposableSingletonsSponsorWall {

    /**
     * Typed with a receiver and one state parameter, so it goes through the unchecked asComposable
     * cast like the other slot lambdas.
     */
    internal val sponsorLoadingPlaceholder: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit =
        composableLambdaInstance(
            key = 1278145643, tracked = false,
            block = @Composable { _: SubcomposeAsyncImageScope, _: AsyncImagePainter.State.Loading ->
                SponsorPlaceholder()
            }
        ).asComposable()

    internal val sponsorErrorPlaceholder: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit =
        composableLambdaInstance(
            key = 1531825653, tracked = false,
            block = @Composable { _: SubcomposeAsyncImageScope, _: AsyncImagePainter.State.Error ->
                SponsorPlaceholder()
            }
        ).asComposable()
}
