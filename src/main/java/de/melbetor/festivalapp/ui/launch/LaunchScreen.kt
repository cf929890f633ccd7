/*
 * Shows the first-start screen: a glowing brand mark, the festival title and dates read from the
 * store, then one of three panels. The panel is chosen from the incoming progress and a local tap
 * flag. The error panel with a retry button takes precedence whenever progress carries a failure
 * message. Otherwise the screen shows the intro with a download button before the user taps, and a
 * progress bar with step and detail text after. The screen starts nothing itself: both buttons
 * only call onStartDownload, and updates come back as a new LaunchProgress argument.
 */
package de.melbetor.festivalapp.ui.launch

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.melbetor.festivalapp.data.LaunchProgress
import de.melbetor.festivalapp.ui.LocalFestivalStore
import de.melbetor.festivalapp.ui.components.FestivalBackground
import de.melbetor.festivalapp.ui.components.MelbeTorMark
import de.melbetor.festivalapp.ui.theme.OFTheme
import de.melbetor.festivalapp.ui.theme.displayStyle

/**
 * Erster Start: Download der Inhalte inkl. Bilder.
 */
@Composable
fun LaunchScreen(
    progress: LaunchProgress,
    onStartDownload: () -> Unit,
) {
    val store = LocalFestivalStore.current
    // Set only by the intro button, never derived from progress, so the progress panel appears
    // only after a tap in this composition. Held with remember rather than rememberSaveable, so a
    // recreated screen mid-download shows the intro again.
    var didStartDownload by remember { mutableStateOf(false) }

    FestivalBackground {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                MarkWithGlow()
                Text(store.festivalTitle, style = displayStyle(52))
                Text(
                    store.festivalDates,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
                // The local val gives a stable value that smart-casts to a non-null String for
                // DownloadError.
                val failureMessage = progress.failureMessage
                // Checked before the tap flag, so an error replaces either other panel. Once the
                // message clears, the flag decides again: progress if the user had tapped, the
                // intro otherwise.
                if (failureMessage != null) {
                    // Keyed on onStartDownload, so the same lambda instance is reused across
                    // recompositions until the callback changes. Retry deliberately leaves
                    // didStartDownload as it is.
                    val retry = remember(onStartDownload) { { onStartDownload() } }
                    DownloadError(failureMessage, retry)
                } else if (didStartDownload) {
                    DownloadProgress(progress)
                } else {
                    // The flag is set before the callback runs, so the next composition switches
                    // to the progress panel even if no new progress value has arrived yet.
                    val start = remember(onStartDownload) {
                        {
                            didStartDownload = true
                            onStartDownload()
                        }
                    }
                    DownloadIntro(start)
                }
            }
        }
    }
}

@Composable
private fun MarkWithGlow(size: Dp = 128.dp) {
    Box(contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier
                .size(size * 1.6f)
                .background(
                    Brush.radialGradient(
                        listOf(
                            OFTheme.brandRed.copy(alpha = 0.5f),
                            Color.Transparent
                        )
                    )
                )
        )
        MelbeTorMark(size = size)
    }
}

@Composable
private fun DownloadIntro(onStart: () -> Unit) {
    Column(
        modifier = Modifier.padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            "Damit du News, Line-Up, Infos und die Karte beim Festival "
                    + "auch ohne Internet nutzen kannst, laden wir die Inhalte "
                    + "jetzt einmalig herunter.",
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.width(320.dp)
        )
        BrandButton("Jetzt herunterladen", Icons.Rounded.Download, onStart)
    }
}

/**
 * The gradient comes from the background modifier clipped to the same 16.dp shape. The transparent
 * container colour lets it show through the button.
 */
@Composable
private fun BrandButton(label: String, icon: ImageVector, onClick: () -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    Button(
        onClick = onClick,
        modifier = Modifier
            .width(260.dp)
            .background(
                Brush.linearGradient(listOf(OFTheme.accent, OFTheme.accentSecondary)),
                shape
            ),
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            contentColor = Color.White
        ),
        contentPadding = PaddingValues(vertical = 14.dp)
    ) {
        // No content description, because the label text beside the icon already names the action.
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
        // The two leading spaces separate the label from the icon without a Spacer.
        Text("  $label", style = MaterialTheme.typography.titleSmall)
    }
}

@Composable
private fun DownloadError(message: String, onRetry: () -> Unit) {
    Column(
        modifier = Modifier.padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            message,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.width(320.dp)
        )
        BrandButton("Erneut versuchen", Icons.Rounded.Refresh, onRetry)
    }
}

@Composable
private fun DownloadProgress(progress: LaunchProgress) {
    // toInt truncates toward zero, so a fraction of 0.456 shows as 45, not 46.
    val pct = (progress.fractionCompleted * 100).toInt()
    // Image counts appear only in the IMAGES step with a nonzero total, which avoids showing
    // "Bilder 0/0". Every other case shows bytes divided by 1024 as kilobytes (2048 bytes gives 2
    // KB) plus the percentage.
    val detail = if (progress.currentStep == LaunchProgress.Step.IMAGES &&
        progress.imagesTotal > 0
    ) {
        "Bilder ${progress.imagesLoaded}/${progress.imagesTotal}"
    } else {
        "${progress.bytesLoaded / 1024} KB · $pct %"
    }
    Column(
        modifier = Modifier.padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The lambda overload of LinearProgressIndicator reads the value when drawing. Keying
        // remember on progress makes a new lambda only when a new progress object arrives.
        val fraction = remember(progress) { { progress.fractionCompleted.toFloat() } }
        LinearProgressIndicator(
            progress = fraction,
            modifier = Modifier.width(220.dp),
            color = OFTheme.accent,
            trackColor = MaterialTheme.colorScheme.surfaceVariant
        )
        Text(
            progress.currentStep.label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium
        )
        Text(
            detail,
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
            style = MaterialTheme.typography.labelSmall
        )
    }
}
