/*
 * Supplies a press-to-shrink visual cue for touch input: rememberTouchPressScale yields an
 * animated scale State, and touchPressFeedback reads it at draw time to scale content around its
 * center. Reading the State inside the draw lambda means scale changes cause only a redraw, not
 * recomposition or relayout.
 */
package app.welberia.client.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalInputModeManager

@Composable
fun rememberTouchPressScale(
  interactions: MutableInteractionSource,
  enabled: Boolean,
): State<Float> {
  val pressed by interactions.collectIsPressedAsState()
  val inputModeManager = LocalInputModeManager.current
  val touch = inputModeManager.inputMode == InputMode.Touch
  val scale = animateFloatAsState(
    targetValue = if (enabled && touch && pressed) 0.98f else 1f,
    animationSpec = tween(durationMillis = if (enabled && touch) 120 else 0),
    label = "touch press feedback",
  )
  val unscaled = rememberUpdatedState(1f)
  // For mouse, keyboard or disabled input, a fixed 1f State is returned, so content is never
  // scaled. An enabled touch press animates from 1f to 0.98f over 120 ms.
  return if (enabled && touch) scale else unscaled
}

fun Modifier.touchPressFeedback(scaleState: State<Float>): Modifier =
  drawWithContent {
    // Scale around the center of the drawing area, restoring canvas and size afterwards
    withTransform({ scale(scaleState.value, scaleState.value, center) }) {
      this@drawWithContent.drawContent()
    }
  }
