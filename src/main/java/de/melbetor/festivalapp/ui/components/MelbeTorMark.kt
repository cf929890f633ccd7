package de.melbetor.festivalapp.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import de.melbetor.festivalapp.ui.theme.OFTheme
import de.melbetor.festivalapp.ui.theme.antonFamily

/**
 * The festival's mark, drawn from shapes and text: a rounded red tile with "OF" in the display
 * font. [glass] gives a translucent white tile for use on a coloured card.
 */
@Composable
fun MelbeTorMark(size: Dp, glass: Boolean = false) {
    val shape = RoundedCornerShape(size * 0.24f)
    val fill = if (glass) {
        Modifier
            .background(Color.White.copy(alpha = 0.16f))
            .border(1.dp, Color.White.copy(alpha = 0.35f), shape)
    } else {
        Modifier.background(Brush.linearGradient(listOf(OFTheme.accent, OFTheme.brandRed)))
    }
    Box(
        modifier = Modifier.size(size).clip(shape).then(fill),
        contentAlignment = Alignment.Center,
    ) {
        // toSp divides by the font scale, so the letters track the tile and ignore the system
        // text size.
        val fontSize = with(LocalDensity.current) { (size * 0.42f).toSp() }
        Text(
            "OF",
            style = TextStyle(fontFamily = antonFamily, fontWeight = FontWeight.Normal, fontSize = fontSize),
            color = Color.White,
        )
    }
}
