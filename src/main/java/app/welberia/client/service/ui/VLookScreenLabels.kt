/*
 * Holds fixed composable values, each drawing one Text whose string comes from tr given a Russian
 * and an English variant; each value is created once with the object and can be passed wherever
 * the screen needs that content.
 */
package app.welberia.client.service.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable contents (button labels and dialog text) used by the VLook screen.
object VLookScreenLabels {

    /**
     * Has no RowScope receiver, so it suits a content slot that is not a row, such as dialog body
     * text.
     */
    internal val relinkApprovalText: @Composable () -> Unit = {
        Text(
            tr(
                "Для повторной привязки потребуется новое подтверждение в VLook.",
                "A new approval in VLook will be required to link again."
            )
        )
    }

    /**
     * The RowScope receiver lets these labels go straight into row-shaped content slots.
     */
    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text(tr("Назад", "Back"))
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(tr("Отмена", "Cancel"))
    }

    internal val cancelRequestLabel: @Composable RowScope.() -> Unit = {
        Text(tr("Отменить запрос", "Cancel request"))
    }

    internal val linkVLookLabel: @Composable RowScope.() -> Unit = {
        Text(tr("Привязать VLook", "Link VLook"))
    }

    internal val showCodeLabel: @Composable RowScope.() -> Unit = {
        Text(tr("Показать код", "Show code"))
    }

    internal val approvedLabel: @Composable RowScope.() -> Unit = {
        Text(tr("Я подтвердил", "I approved"))
    }

    internal val checkActivityLabel: @Composable RowScope.() -> Unit = {
        Text(tr("Проверить активность", "Check activity"))
    }

    internal val unlinkLabel: @Composable RowScope.() -> Unit = {
        Text(tr("Отвязать", "Unlink"))
    }

    /**
     * tr runs each time this composes, so the text is not stored.
     */
    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text(tr("Повторить", "Retry"))
    }
}
