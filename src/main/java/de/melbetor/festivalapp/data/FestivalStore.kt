package de.melbetor.festivalapp.data

import android.content.Context

import coil.ImageLoader
import coil.request.CachePolicy
import coil.request.ImageRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

class FestivalStore(private val context: Context) {
    suspend fun prefetchImages(urls: Set<String>, progress: LaunchProgress?, loader: ImageLoader) {
        coroutineScope {
            // Six requests run in parallel, and each batch finishes before the next one starts.
            urls.toList().chunked(6).forEach { chunk ->
                chunk.map { url ->
                    async(Dispatchers.IO) {
                        // Failed loads still count as finished for the progress display.
                        try {
                            // The memory cache is disabled and the size is small, so prefetching
                            // only warms caches and holds no bitmaps in memory.
                            loader.execute(
                                ImageRequest.Builder(context)
                                    .data(url)
                                    .memoryCachePolicy(CachePolicy.DISABLED)
                                    .size(64)
                                    .build(),
                            )
                        } catch (e: Throwable) {
                        }
                        // Images report zero bytes, so bytesLoaded does not grow during this step.
                        progress?.imageFinished(0)
                    }
                }.awaitAll()
            }
        }
    }
}
