/*
 * Holds the two camera permission gate button labels as stored composable lambdas, each passing a
 * Russian and an English string to tr.
 */
package app.welberia.client.ui.scanner

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.welberia.client.service.ui.tr

public object ComposableSingletonsCameraPermissionGateKt {
  /**
   * The RowScope receiver matches the content slot of Material 3 buttons.
   */
  internal val `lambda$-1556647074`: @Composable RowScope.() -> Unit = {
    Text(text = tr("Разрешить камеру", "Allow camera"))
  }

  internal val `lambda$-1309158756`: @Composable RowScope.() -> Unit = {
    Text(text = tr("Открыть настройки WelbeRia", "Open WelbeRia settings"))
  }
}
