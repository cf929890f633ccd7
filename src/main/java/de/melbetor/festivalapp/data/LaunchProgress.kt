/*
 * Holds Compose-observable progress for the first-launch load: the current step, byte and image
 * counts, and a failure message. Each step's completion (0 to 1) is multiplied by its weight and
 * summed into fractionCompleted. Content and map jump to 1 on finish, while images advance with
 * each finished load. Call reset before each new run.
 */
package de.melbetor.festivalapp.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue

class LaunchProgress {
    var currentStep: Step by mutableStateOf(Step.CONTENT)
        private set
    var bytesLoaded: Int by mutableIntStateOf(0)
        private set
    var imagesLoaded: Int by mutableIntStateOf(0)
        private set
    var imagesTotal: Int by mutableIntStateOf(0)
        private set
    var failureMessage: String? by mutableStateOf(null)
        private set

    private val stepProgress = mutableStateMapOf<Step, Double>()

    /**
     * Example: with content and map finished and 40 of 80 images done, the sum is 0.15 + 0.05 +
     * 0.5 × 0.80 = 0.60.
     */
    val fractionCompleted: Double
        get() = Step.entries.sumOf { (stepProgress[it] ?: 0.0) * it.weight }

    fun begin(step: Step) {
        currentStep = step
    }

    fun fail(message: String) {
        failureMessage = message
    }

    fun reset() {
        failureMessage = null
        currentStep = Step.CONTENT
        bytesLoaded = 0
        imagesLoaded = 0
        imagesTotal = 0
        stepProgress.clear()
    }

    fun finish(step: Step, bytes: Int) {
        bytesLoaded += bytes
        stepProgress[step] = 1.0
    }

    fun beginImages(total: Int) {
        imagesTotal = total
        // With no images, imageFinished is never called. The step is marked complete here, or the
        // fraction would stop at 0.20.
        if (total == 0) {
            stepProgress[Step.IMAGES] = 1.0
        }
    }

    // Called from the parallel image loads: synchronized so no count is lost.
    @Synchronized
    fun imageFinished(bytes: Int) {
        imagesLoaded += 1
        bytesLoaded += bytes
        stepProgress[Step.IMAGES] =
            if (imagesTotal > 0) imagesLoaded.toDouble() / imagesTotal else 1.0
    }

    enum class Step(val label: String, val weight: Double) {
        CONTENT("Programm, Infos & News werden geladen …", 0.15),
        MAP("Geländeplan wird geladen …", 0.05),
        IMAGES("Bilder werden geladen …", 0.80),
    }
}
