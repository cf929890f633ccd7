package de.melbetor.festivalapp.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import de.melbetor.festivalapp.ui.theme.OFTheme
import de.melbetor.festivalapp.ui.theme.antonFamily
import de.melbetor.festivalapp.ui.theme.displayStyle
import de.melbetor.festivalapp.util.DebugClock

import java.time.Instant

import kotlinx.coroutines.delay

/** Flip-clock countdown to [target], ticking once per second. Once the target is reached
 *  the caption below the cards turns into an upbeat live message. */
@Composable
fun FlipClockCountdown(target: Instant, modifier: Modifier = Modifier) {
    // Sampled once per second. Each loop reads the clock again, so delay drift never builds up in
    // the shown time.
    var now by remember { mutableLongStateOf(DebugClock.now().toEpochMilli()) }
    LaunchedEffect(Unit) {
        while (true) {
            now = DebugClock.now().toEpochMilli()
            delay(1000)
        }
    }
    // Integer division drops any partial second, and the clamp holds all cards at zero once the
    // target has passed.
    val totalSeconds = ((target.toEpochMilli() - now) / 1000).coerceAtLeast(0)
    // Example: 90061 s gives 1 day, 1 h, 1 min, 1 s.
    val days = (totalSeconds / 86_400).toInt()
    val hours = ((totalSeconds % 86_400) / 3_600).toInt()
    val minutes = ((totalSeconds % 3_600) / 60).toInt()
    val seconds = (totalSeconds % 60).toInt()
    // True from the target onward, not only on that day.
    val targetReached = totalSeconds <= 0

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // Four cards with three gaps share the available width, clamped to sane card sizes.
            val gap = if (maxWidth < 300.dp) 6.dp else 10.dp
            // Example: at 360 dp the gap is 10 dp, (360 − 30) / 4 = 82.5 dp, clamped to 64 dp. At
            // 250 dp the gap is 6 dp, giving 58 dp.
            val cardWidth = ((maxWidth - gap * 3) / 4).coerceIn(MinCardWidth, MaxCardWidth)
            val labels = fittingLabels(cardWidth)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(gap, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Top,
            ) {
                FlipUnit(value = days, label = labels[0], cardWidth = cardWidth)
                FlipUnit(value = hours, label = labels[1], cardWidth = cardWidth)
                FlipUnit(value = minutes, label = labels[2], cardWidth = cardWidth)
                FlipUnit(value = seconds, label = labels[3], cardWidth = cardWidth)
            }
        }
        if (targetReached) {
            Text(
                "Open Flair läuft – viel Spaß!",
                style = displayStyle(20),
                color = OFTheme.accent,
            )
        } else {
            Text("bis zum Festivalstart", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** One card with its caption underneath. */
@Composable
private fun FlipUnit(value: Int, label: String, cardWidth: Dp) {
    Column(modifier = Modifier.width(cardWidth), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Pads to two digits. A day count above 99 shows three.
        SplitFlapCard(text = "%02d".format(value), cardWidth = cardWidth)
        // Single line; a caption that is still too wide gets an ellipsis.
        Text(
            label.uppercase(),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Full unit captions, or the short forms if any full caption is wider than a card. */
@Composable
private fun fittingLabels(cardWidth: Dp): List<String> {
    val measurer = rememberTextMeasurer()
    val style = MaterialTheme.typography.labelSmall
    val maxWidthPx = with(LocalDensity.current) { cardWidth.roundToPx() }
    val full = listOf("Tage", "Stunden", "Minuten", "Sekunden")
    // Captions are measured uppercased, as they are drawn. If any one is too wide, all four switch
    // so the captions stay consistent.
    return if (full.any { label -> measurer.measure(text = label.uppercase(), style = style).size.width > maxWidthPx }) {
        listOf("Tage", "Std", "Min", "Sek")
    } else {
        full
    }
}

// Card geometry relative to the card width; digits render in Anton and the seam cuts
// through the glyphs.
private val MinCardWidth = 28.dp
private val MaxCardWidth = 64.dp
/**
 * Height per unit of width: a 64 dp card is 86 dp tall.
 */
private const val CardAspect = 1.34375f
/**
 * At 64 dp width the digit is 58 dp.
 */
private const val DigitToCard = 0.90625f
private const val FLIP_MILLIS = 500

private val Dp.digitSize: Dp get() = this * DigitToCard

/** Vertical offset for a digit, a fixed fraction of its size. */
private val Dp.seamNudge: Dp get() = this * 0.36f

@Composable
private fun cardDigitStyle(size: Dp): TextStyle {
    // toSp divides by the font scale, so the digit tracks the card width and ignores the system
    // text size.
    val fontSize = with(LocalDensity.current) { size.toSp() }
    return TextStyle(
        fontFamily = antonFamily,
        fontSize = fontSize,
        fontWeight = FontWeight.Normal,
        lineHeight = fontSize * 1.15f,
        lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.Both),
        platformStyle = PlatformTextStyle(includeFontPadding = false),
    )
}

/** Split-flap card: when the value changes, the old digit's top half flips down around
 *  the seam, revealing the new top half and landing as the new bottom half. */
@Composable
private fun SplitFlapCard(text: String, cardWidth: Dp) {
    val current = remember { mutableStateOf(text) }
    val next = remember { mutableStateOf(text) }
    val flip = remember { Animatable(0f) }
    LaunchedEffect(text) {
        // On first composition current and next both hold text, so nothing animates. A new text
        // arriving mid-flip cancels this run and restarts from 0° with the latest value.
        if (text == current.value) return@LaunchedEffect
        next.value = text
        flip.snapTo(0f)
        flip.animateTo(180f, tween(FLIP_MILLIS))
        // Current must become the new value before the snap back to 0°. The flap then shows the
        // new top half and nothing visibly jumps.
        current.value = text
        flip.snapTo(0f)
    }

    val cardHeight = cardWidth * CardAspect
    Box(modifier = Modifier.size(cardWidth, cardHeight)) {

        // Base: new value's top half above the old value's bottom half.
        Column {
            HalfDigit(value = next.value, top = true, cardWidth = cardWidth)
            HalfDigit(value = current.value, top = false, cardWidth = cardWidth)
        }
        // Flap: the old top half rotating down around the seam; past 90° it shows the new
        // bottom half, mirrored so it reads upright once flipped over.
        val angle = flip.value
        Box(modifier = Modifier.size(cardWidth, cardHeight / 2).graphicsLayer {
            // The negative angle tips the top half forward and down. The transform origin is the
            // bottom edge, which is the seam.
            rotationX = -angle
            transformOrigin = TransformOrigin(0.5f, 1f)
            // Scaled by density so the perspective looks the same on every screen density.
            cameraDistance = 12f * density
        }) {
            // The content swaps at 90°, when the flap is edge-on and shows nothing.
            if (angle < 90f) HalfDigit(value = current.value, top = true, cardWidth = cardWidth)
            else Box(Modifier.graphicsLayer { scaleY = -1f }) {
                HalfDigit(value = next.value, top = false, cardWidth = cardWidth)
            }
        }
        // Dark seam line across the middle.
        Box(
            modifier = Modifier.align(Alignment.Center).fillMaxWidth().height(2.dp)
                .background(Color.Black.copy(alpha = 0.55f)),
        )
        val spindle = cardWidth * 0.109375f
        // Each spindle is shifted out by half its width so it straddles the card edge. At 64 dp it
        // is 7 dp wide.
        Spindle(Modifier.align(Alignment.CenterStart).offset(x = -spindle / 2), width = spindle)
        Spindle(Modifier.align(Alignment.CenterEnd).offset(x = spindle / 2), width = spindle)
    }
}

@Composable
private fun HalfDigit(value: String, top: Boolean, cardWidth: Dp) {
    // Only the outer corners of each half are rounded.
    val radius = cardWidth * 0.1875f
    val shape = if (top) RoundedCornerShape(topStart = radius, topEnd = radius)
        else RoundedCornerShape(bottomStart = radius, bottomEnd = radius)
    val cardHeight = cardWidth * CardAspect
    Box(
        modifier = Modifier
            .size(cardWidth, cardHeight / 2)
            .clip(shape)
            .background(Brush.verticalGradient(listOf(Color(0xFF292929), Color(0xFF0F0F0F))))
            .clipToBounds(),
    ) {
        Box(
            modifier = Modifier
                // Explicit height = full card: the top half shows the digit top, the bottom
                // half the digit bottom.
                .width(cardWidth)
                .requiredHeight(cardHeight)
                .offset(y = if (top) 0.dp else -(cardHeight / 2)),
            contentAlignment = Alignment.Center,
        ) {
            val size = cardWidth.digitSize
            Text(
                text = value,
                style = cardDigitStyle(size),
                color = Color.White,
                textAlign = TextAlign.Center,
                modifier = Modifier.offset(y = size.seamNudge),
            )
        }
    }
}

@Composable
private fun Spindle(modifier: Modifier, width: Dp) {
    Box(
        modifier = modifier
            .size(width, width * 2)
            .clip(RoundedCornerShape(width / 2))
            .background(Brush.verticalGradient(listOf(Color(0xFF6B6B6B), Color(0xFF292929)))),
    )
}
