/*
 * Supplies the back and check-again button texts for pairing as composable lambdas, each built
 * once. The RowScope receiver matches Material3 button content.
 */
package app.welberia.client.service.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Stable lambda singletons for the simple RowScope-receiver Text
 * slots of the service pairing content.
 */
internal object ServicePairingContentLabels {
    internal val backButton: @Composable RowScope.() -> Unit = { Text(tr("Назад", "Back")) }
    internal val checkAgainButton: @Composable RowScope.() -> Unit = { Text(tr("Повторить проверку", "Check again")) }
}
