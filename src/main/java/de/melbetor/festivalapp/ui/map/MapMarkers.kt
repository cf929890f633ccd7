/*
 * Draws the overlays placed on the venue map: round place markers, pill-shaped area labels and the
 * visitor's location dot. Markers and labels share a style of circle clip, shadow, tinted
 * background and white border, and each exposes one merged button node that calls its click
 * lambda. The onVenueMap modifier positions any overlay by projecting a longitude and latitude
 * through VenueMapCamera inside a graphics layer, so position and visibility are set in the draw
 * phase.
 */
package de.melbetor.festivalapp.ui.map

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import de.melbetor.festivalapp.data.model.MapArea
import de.melbetor.festivalapp.data.model.ResolvedPlace
import de.melbetor.festivalapp.ui.map.vector.VenueMapCamera
import de.melbetor.festivalapp.ui.theme.SymbolMap
import de.melbetor.festivalapp.ui.theme.ofColor

/**
 * Highlighted markers grow from 30 to 38 dp, and the icon is drawn at 56% of that size: about 16.8
 * dp normally and 21.3 dp highlighted.
 */
internal val MARKER_SIZE = 30.dp
internal val MARKER_HIGHLIGHTED_SIZE = 38.dp
internal val AREA_LABEL_PADDING_H = 9.dp
internal val AREA_LABEL_PADDING_V = 5.dp

/**
 * Keeps an overlay centred on the camera-projected geographic point on every frame. The overlay is hidden
 * (alpha `0f`) when the point cannot be projected or when the overlay lies entirely outside the camera's viewport.
 */
internal fun Modifier.onVenueMap(controller: VenueMapCamera, lon: Double, lat: Double): Modifier =
   graphicsLayer {
      // A null projection means the point has no screen position, so the overlay is made
      // transparent and keeps its previous translation.
      val screenPoint = controller.projectOverlay(lon, lat)
      if (screenPoint == null) {
         alpha = 0f
         return@graphicsLayer
      }
      val (x, y) = screenPoint
      val w = size.width
      val h = size.height
      val vw = controller.size.width
      val vh = controller.size.height
      // The overlay is hidden only when its whole box lies past one viewport edge. For example, a
      // 30 px wide marker projected at x = -14 still shows its right edge, because -14 + 15 = 1 >
      // 0.
      val visible = !(x + w / 2f < 0f || y + h / 2f < 0f || x - w / 2f > vw || y - h / 2f > vh)
      if (!visible) {
         alpha = 0f
         return@graphicsLayer
      }
      alpha = 1f
      // The projected point becomes the overlay's centre, so the layer is shifted back by half its
      // size: a 30 × 30 px overlay at (200, 100) is translated to (185, 85).
      translationX = x - w / 2f
      translationY = y - h / 2f
   }

/** A clickable circular marker showing the place's symbol in its colour. */
@Composable
internal fun MapMarker(
   name: String,
   display: ResolvedPlace,
   highlighted: Boolean,
   modifier: Modifier = Modifier,
   onClick: () -> Unit,
) {
   val color = ofColor(display.colorHex)
   val size = if (highlighted) MARKER_HIGHLIGHTED_SIZE else MARKER_SIZE
   Box(
      modifier =
         modifier
            .size(size)
            .shadow(3.dp, CircleShape)
            .clip(CircleShape)
            .background(color)
            .border(
               if (highlighted) 3.dp else 1.5.dp,
               Color.White.copy(alpha = 0.95f),
               CircleShape,
            ).semantics(mergeDescendants = true) {
               // A blank name leaves just the place title. Otherwise the name is prefixed and
               // separated by a comma.
               contentDescription = if (name.isBlank()) display.title else "$name, ${display.title}"
               role = Role.Button
               // Returning true reports to accessibility services that the click was handled.
               onClick {
                  onClick()
                  true
               }
            },
      contentAlignment = Alignment.Center,
   ) {
      // The icon has no description of its own because the merged semantics on the Box already
      // describe the marker.
      Icon(
         imageVector = SymbolMap.icon(display.symbol),
         contentDescription = null,
         modifier = Modifier.size(size * 0.56f),
         tint = Color.White,
      )
   }
}

/** A small region label pill, shown and hidden with a fade and scale animation. */
@Composable
internal fun AreaLabel(
   area: MapArea,
   highlighted: Boolean,
   visible: Boolean,
   modifier: Modifier = Modifier,
   onClick: () -> Unit,
) {
   // Entry and exit both pair a fade with a scale from or to 85%, so labels grow in and shrink out
   // the same way.
   AnimatedVisibility(
      visible = visible,
      modifier = modifier,
      enter = fadeIn() + scaleIn(initialScale = 0.85f),
      exit = fadeOut() + scaleOut(targetScale = 0.85f),
   ) {
      val color = ofColor(area.type.colorHex)
      Box(
         modifier =
            Modifier
               .shadow(2.dp, CircleShape)
               .clip(CircleShape)
               .background(color.copy(alpha = 0.8f))
               .border(if (highlighted) 2.dp else 1.dp, Color.White.copy(alpha = 0.85f), CircleShape)
               .semantics(mergeDescendants = true) {
                  contentDescription = area.label
                  role = Role.Button
                  onClick {
                     onClick()
                     true
                  }
               }.padding(horizontal = AREA_LABEL_PADDING_H, vertical = AREA_LABEL_PADDING_V),
         contentAlignment = Alignment.TopStart,
      ) {
         Text(area.label, color = Color.White, style = MaterialTheme.typography.labelMedium)
      }
   }
}

/** The visitor's own location dot, sized and bordered for use directly on the map image. */
@Composable
internal fun UserLocationDot(modifier: Modifier = Modifier) {
   // The dot has a fixed 18 dp size with a 2.5 dp white border and no highlighted state.
   Box(
      modifier =
         modifier
            .size(18.dp)
            .shadow(2.dp, CircleShape)
            .clip(CircleShape)
            .background(Color(0xFF3B82F6))
            .border(2.5f.dp, Color.White, CircleShape),
   )
}
