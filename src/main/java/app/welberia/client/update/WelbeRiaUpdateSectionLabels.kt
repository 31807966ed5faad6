/*
 * Holds the update section's download and check button labels as stored composable lambdas, each
 * passing Russian and English text to tr.
 */
package app.welberia.client.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.welberia.client.service.ui.tr

internal object WelbeRiaUpdateSectionLabels {
    internal val downloadUpdateLabel: @Composable RowScope.() -> Unit = {
        Text(text = tr("Скачать обновление", "Download update"))
    }
    internal val checkUpdatesLabel: @Composable RowScope.() -> Unit = {
        Text(text = tr("Проверить обновления", "Check for updates"))
    }
}
