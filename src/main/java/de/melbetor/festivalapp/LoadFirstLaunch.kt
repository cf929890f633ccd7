package de.melbetor.festivalapp

import de.melbetor.festivalapp.data.FestivalStore
import de.melbetor.festivalapp.data.LaunchProgress

/** The first-launch download behind the launch screen: content, venue plan and images into [store]. */
suspend fun loadLaunchData(store: FestivalStore, progress: LaunchProgress) {
    store.firstLaunchLoad(progress)
}
