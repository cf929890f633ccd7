package de.melbetor.festivalapp.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import de.melbetor.festivalapp.ui.theme.OFTheme

private val CardShape = RoundedCornerShape(20.dp)

/**
 * The card every screen uses: full width, rounded, filled with [color] (a diagonal shade of it
 * when [gradient] is set). An [accent] draws a thin border in that colour; with [onClick] the
 * whole card is tappable.
 */
@Composable
fun OFCard(
    modifier: Modifier = Modifier,
    color: Color = OFTheme.cardFillDark,
    gradient: Boolean = false,
    accent: Color? = null,
    padding: Dp = 18.dp,
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // Clip comes before background and clickable so both follow the rounded shape; padding
    // comes last so the whole card is tappable.
    var chrome = modifier
        .fillMaxWidth()
        .clip(CardShape)
    chrome = if (gradient) {
        chrome.background(Brush.linearGradient(listOf(color, lerp(color, Color.Black, 0.35f))))
    } else {
        chrome.background(color)
    }
    if (accent != null) chrome = chrome.border(1.dp, accent.copy(alpha = 0.45f), CardShape)
    if (onClick != null) chrome = chrome.clickable(onClick = onClick)
    Box(modifier = chrome.padding(padding)) {
        content()
    }
}
