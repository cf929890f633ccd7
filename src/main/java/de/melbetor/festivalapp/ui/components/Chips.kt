package de.melbetor.festivalapp.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import de.melbetor.festivalapp.ui.theme.OFTheme

/** Filter chip: filled with [color] while [selected], outlined in it otherwise. */
@Composable
fun SelectChip(
    label: String,
    selected: Boolean,
    color: Color = OFTheme.accent,
    onClick: () -> Unit,
) {
    // Clip comes before background and selectable so both follow the pill; padding comes last so
    // the whole chip is tappable.
    Text(
        label,
        style = MaterialTheme.typography.labelLarge,
        color = if (selected) Color.White else MaterialTheme.colorScheme.onSurface,
        maxLines = 1,
        modifier = Modifier
            .clip(CircleShape)
            .background(if (selected) color else color.copy(alpha = 0.12f))
            .border(1.dp, color.copy(alpha = if (selected) 1f else 0.35f), CircleShape)
            .selectable(selected = selected, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    )
}

/**
 * Small label pill in [color], e.g. a genre. [filled] gives a solid pill, otherwise a tinted
 * outline; [compact] a smaller one. Text that does not fit in [maxLines] gets an ellipsis.
 */
@Composable
fun TagPill(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
    filled: Boolean = false,
    compact: Boolean = false,
    maxLines: Int = Int.MAX_VALUE,
) {
    Text(
        text,
        style = if (compact) MaterialTheme.typography.labelSmall else MaterialTheme.typography.labelMedium,
        color = if (filled) Color.White else OFTheme.bone,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        modifier = modifier
            .clip(CircleShape)
            .background(if (filled) color else color.copy(alpha = 0.22f))
            .border(1.dp, color.copy(alpha = if (filled) 1f else 0.6f), CircleShape)
            .padding(horizontal = if (compact) 8.dp else 10.dp, vertical = if (compact) 3.dp else 5.dp),
    )
}
