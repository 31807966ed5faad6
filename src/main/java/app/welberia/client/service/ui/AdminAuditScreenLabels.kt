/*
 * Keeps two row-scoped label lambdas as object vals, so each is built once and reused; each shows
 * one Text from tr.
 */
package app.welberia.client.service.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/* Shared composable lambdas for the button labels of the admin audit screen. */
object AdminAuditScreenLabels {
  /**
   * The RowScope receiver lets this fill a row-content slot, such as a Material3 button's content.
   */
  internal val backLabel: @Composable RowScope.() -> Unit = {
    Text(tr(
        "Назад", "Back"
    ))
  }

  internal val refreshLogLabel: @Composable RowScope.() -> Unit = {
    Text(tr(
        "Обновить журнал", "Refresh log"
    ))
  }
}
