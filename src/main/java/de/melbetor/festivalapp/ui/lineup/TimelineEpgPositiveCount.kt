package de.melbetor.festivalapp.ui.lineup

// True once the count is above zero.
private class TimelineEpgPositiveCount : suspend (Int) -> Boolean {
    /**
     * Zero and negative counts both give false.
     */
    override suspend fun invoke(count: Int): Boolean = count > 0
}
