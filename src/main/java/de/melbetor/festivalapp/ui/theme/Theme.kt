package de.melbetor.festivalapp.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Dark scheme only: MelbeTorTheme always applies it and never switches to a light scheme,
 * whatever the system setting.
 */
private val DarkColors = darkColorScheme(
    primary = OFTheme.accent,
    onPrimary = Color.White,
    primaryContainer = OFTheme.brandRed,
    onPrimaryContainer = Color.White,
    secondary = OFTheme.accent,
    onSecondary = Color.White,
    secondaryContainer = ofColor(0x3A2226),
    onSecondaryContainer = OFTheme.bone,
    background = ofColor(0x0D0B0D),
    onBackground = OFTheme.bone,
    surface = ofColor(0x121012),
    onSurface = OFTheme.bone,
    surfaceVariant = OFTheme.cardFillDark,
    onSurfaceVariant = ofColor(0xC9C2C4),
    surfaceContainer = ofColor(0x1A171A),
    surfaceContainerHigh = OFTheme.cardFillDark,
    surfaceContainerHighest = ofColor(0x2A2528),
    surfaceContainerLow = ofColor(0x151215),
    outline = ofColor(0x4A4448),
    outlineVariant = ofColor(0x322D30),
    error = ofColor(0xFF6B60),
)

@Composable
fun MelbeTorTheme(content: @Composable () -> Unit) {
    // Typography comes from MelbeTorTypography, so text styles stay the same on every device.
    MaterialTheme(
        colorScheme = DarkColors,
        typography = MelbeTorTypography,
        content = content,
    )
}
