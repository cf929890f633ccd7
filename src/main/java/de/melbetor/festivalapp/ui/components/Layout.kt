package de.melbetor.festivalapp.ui.components

import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Side padding of the screens' lists, matching the 16 dp of the chip rows above them. */
fun listHorizontalPadding(): Dp = 16.dp

/** Divider placed as a list item of its own, separating the items around it. */
@Composable
fun HairlineDivider() {
    HorizontalDivider()
}
