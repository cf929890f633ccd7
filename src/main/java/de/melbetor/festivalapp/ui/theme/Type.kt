package de.melbetor.festivalapp.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import de.melbetor.festivalapp.R

/** Display font (Anton) for headlines, titles and the flip clock digits. */
val antonFamily = FontFamily(Font(R.font.anton_regular, FontWeight.Normal))

/** The display font at [size] sp, e.g. `displayStyle(34)` for a screen headline. */
fun displayStyle(size: Int): TextStyle = TextStyle(
    fontFamily = antonFamily,
    fontWeight = FontWeight.Normal,
    fontSize = size.sp,
    lineHeight = (size * 1.1f).sp,
)

/**
 * Material's fixed default sizes, with the display styles set in Anton. Nothing here depends on
 * the device, so text looks the same everywhere.
 */
private val base = Typography()

val MelbeTorTypography = Typography(
    displayLarge = base.displayLarge.copy(fontFamily = antonFamily),
    displayMedium = base.displayMedium.copy(fontFamily = antonFamily),
    displaySmall = base.displaySmall.copy(fontFamily = antonFamily),
)
