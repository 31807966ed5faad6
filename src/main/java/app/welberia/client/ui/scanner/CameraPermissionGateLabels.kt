/*
 * Holds the two camera permission gate button labels as stored composable lambdas, each passing a
 * Russian and an English string to tr.
 */
package app.welberia.client.ui.scanner

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.welberia.client.service.ui.tr

public object CameraPermissionGateLabels {
  /**
   * The RowScope receiver matches the content slot of Material 3 buttons.
   */
  internal val allowCameraLabel: @Composable RowScope.() -> Unit = {
    Text(text = tr("Разрешить камеру", "Allow camera"))
  }

  internal val openSettingsLabel: @Composable RowScope.() -> Unit = {
    Text(text = tr("Открыть настройки WelbeRia", "Open WelbeRia settings"))
  }
}
