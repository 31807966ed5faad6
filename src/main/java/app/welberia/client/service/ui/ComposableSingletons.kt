/*
 * Holds fixed composable lambdas with a RowScope receiver, each drawing one Text labelled by tr
 * from a Russian and an English string; as vals they are created once and the same instance is
 * reused on every use.
 */
package app.welberia.client.service.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsServiceTvPairingScreenKt {

    internal val `lambda$795000699`: @Composable RowScope.() -> Unit = {
        Text(text = tr("Повторить", "Retry"))
    }

    internal val `lambda$941935538`: @Composable RowScope.() -> Unit = {
        Text(text = tr("Назад", "Back"))
    }

    internal val `lambda$383736082`: @Composable RowScope.() -> Unit = {
        Text(text = tr("Мои устройства", "Manage devices"))
    }

    internal val `lambda$237486218`: @Composable RowScope.() -> Unit = {
        Text(text = tr("Подтвердить подключение", "Approve connection"))
    }

    /**
     * Same Back label as the earlier lambda, but a separate instance.
     */
    internal val `lambda$1618912457`: @Composable RowScope.() -> Unit = {
        Text(text = tr("Назад", "Back"))
    }
}
