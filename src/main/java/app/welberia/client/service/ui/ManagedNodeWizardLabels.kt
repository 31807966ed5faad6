/*
 * Holds two label lambdas built once as object vals; one has no receiver and one takes RowScope,
 * so they fit different slot types.
 */
package app.welberia.client.service.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/* Shared composable lambdas for the labels of the managed node wizard. */
object ManagedNodeWizardLabels {
  /**
   * With no receiver, this fits plain composable slots, such as a text field label.
   */
  internal val rootPasswordLabel: @Composable () -> Unit = {
    Text(tr(
        "Пароль root", "Root password"
    ))
  }

  internal val editAddressLabel: @Composable RowScope.() -> Unit = {
    Text(tr(
        "Изменить адрес", "Edit address"
    ))
  }
}
