/*
 * Holds fixed composable lambdas with a RowScope receiver, each drawing one Text labelled by tr
 * from a Russian and an English string; as vals they are created once and the same instance is
 * reused on every use.
 */
package app.welberia.client.service.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ServiceTvPairingScreenLabels {

    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text(text = tr("Повторить", "Retry"))
    }

    internal val tvPairingBackLabel: @Composable RowScope.() -> Unit = {
        Text(text = tr("Назад", "Back"))
    }

    internal val manageDevicesLabel: @Composable RowScope.() -> Unit = {
        Text(text = tr("Мои устройства", "Manage devices"))
    }

    internal val approveConnectionLabel: @Composable RowScope.() -> Unit = {
        Text(text = tr("Подтвердить подключение", "Approve connection"))
    }

    /**
     * Same Back label as the earlier lambda, but a separate instance.
     */
    internal val phonePairingBackLabel: @Composable RowScope.() -> Unit = {
        Text(text = tr("Назад", "Back"))
    }
}
