/*
 * Provides five shared label lambdas, each a single Text fed by tr with a Russian and an English
 * string.
 */
package app.welberia.client.service.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/* Shared composable lambdas for the labels of the node country editor. */
object NodeCountryEditorLabels {
  /**
   * Each val is set once when the object initializes, so every caller gets the same lambda
   * instance.
   */
  internal val saveLabel: @Composable RowScope.() -> Unit = {
    Text(tr(
        "Сохранить", "Save"
    ))
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(tr(
        "Отмена", "Cancel"
    ))
  }

  /**
   * Unlike the Save, Cancel and Retry labels, this has no RowScope receiver, so it cannot be
   * passed where row-scoped content is required.
   */
  internal val changeCountryLabel: @Composable () -> Unit = {
    Text(tr(
        "Изменить страну", "Change country"
    ))
  }

  internal val retryLabel: @Composable RowScope.() -> Unit = {
    Text(tr(
        "Повторить", "Retry"
    ))
  }

  internal val searchCountryLabel: @Composable () -> Unit = {
    Text(tr(
        "Поиск страны", "Search country"
    ))
  }
}
