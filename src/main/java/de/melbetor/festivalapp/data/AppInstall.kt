/*
 * Records the instant the app was first launched, both in shared preferences and in memory.
 * initialize must run first; until then the getter returns the epoch and stores nothing.
 */
package de.melbetor.festivalapp.data

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

import java.time.Instant

object AppInstall {
    private const val KEY = "melbetor.firstLaunchedAt"
    private var prefs: SharedPreferences? = null
    private var cached: Instant? = null

    fun initialize(context: Context) {
        prefs = context.applicationContext
            .getSharedPreferences("melbetor", Context.MODE_PRIVATE)
    }

    val firstLaunchedAt: Instant
        get() {
            val cachedNow = cached
            if (cachedNow != null) {
                return cachedNow
            }
            val local = prefs
            if (local == null) {
                return Instant.EPOCH
            }
            val stored = local.getLong(KEY, 0L)
            // A missing key reads as 0, so only a positive value counts as an earlier stamp.
            // Otherwise the first read stores the current time.
            if (stored > 0) {
                val instant = Instant.ofEpochMilli(stored)
                cached = instant
                return instant
            }
            val now = Instant.now()
            local.edit { putLong(KEY, now.toEpochMilli()) }
            cached = now
            return now
        }

    fun stampIfNeeded() {
        @Suppress("UNUSED_EXPRESSION")
        firstLaunchedAt
    }

    /**
     * Clears both the cache and the stored value, so the next read records a new current time.
     */
    fun reset() {
        cached = null
        prefs?.edit { remove(KEY) }
    }
}
