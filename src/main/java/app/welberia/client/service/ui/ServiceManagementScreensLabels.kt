/*
 * Supplies the fixed texts for the buttons, the email label and the revoke question on the service
 * management screens. Each is a composable lambda built once, when the object is first used. Each
 * lambda passes a Russian and an English string to tr and shows the result in a Text. Callers pass
 * these same instances, so these slots get no new lambda on each recomposition.
 */
package app.welberia.client.service.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Stable lambda singletons for the simple Text content slots of the
 * service management screens and their dialogs.
 */
internal object ServiceManagementScreensLabels {
    internal val backToAccountButton: @Composable RowScope.() -> Unit = { Text(tr("К аккаунту", "Back to account")) }
    /**
     * This lambda has no RowScope receiver, so it fits plain composable slots such as a text field
     * label.
     */
    internal val searchByEmailLabel: @Composable () -> Unit = { Text(tr("Найти по почте", "Search by email")) }
    internal val clearButton: @Composable RowScope.() -> Unit = { Text(tr("Очистить", "Clear")) }
    internal val manageButton: @Composable RowScope.() -> Unit = { Text(tr("Управлять", "Manage")) }
    internal val refreshListButton: @Composable RowScope.() -> Unit = { Text(tr("Обновить список", "Refresh list")) }
    internal val revokeDeviceButton: @Composable RowScope.() -> Unit = { Text(tr("Отозвать устройство…", "Revoke device…")) }
    internal val revokeButton: @Composable RowScope.() -> Unit = { Text(tr("Отозвать", "Revoke")) }
    internal val cancelRevokeButton: @Composable RowScope.() -> Unit = { Text(tr("Отмена", "Cancel")) }
    internal val revokeDeviceQuestion: @Composable () -> Unit = { Text(tr("Отозвать устройство?", "Revoke this device?")) }
    internal val confirmButton: @Composable RowScope.() -> Unit = { Text(tr("Подтвердить", "Confirm")) }
    internal val cancelAccountCommandButton: @Composable RowScope.() -> Unit = { Text(tr("Отмена", "Cancel")) }
}
