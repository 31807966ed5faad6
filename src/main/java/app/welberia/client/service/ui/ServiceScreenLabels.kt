/*
 * Holds ready-made composable content for the service screen: each value passes a Russian and an
 * English string to tr and shows the result as Text, or as an Icon's content description. Because
 * they are vals of an object, each lambda is created once, when the object is first used, and
 * every caller gets that same instance. The receiver type decides where a value fits: RowScope
 * values go into Row-based slots such as a Material3 Button's content, LazyItemScope values go
 * into LazyColumn item blocks, and receiver-less values go into plain () -> Unit slots. None of
 * them takes parameters or keeps state, so what they show depends only on what tr returns.
 */
package app.welberia.client.service.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

/**
 * Singleton composable lambdas used by the service screen.
 */
internal object ServiceScreenLabels {
    /**
     * The tr result is Icon's contentDescription, which accessibility services read out. Nothing
     * in this lambda draws visible text.
     */
    internal val refreshDataIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.Refresh, tr("Обновить данные", "Refresh data"))
    }

    /**
     * The RowScope receiver matches the content parameter of Material3 buttons, so this can be
     * passed as a button's content lambda with no wrapping.
     */
    internal val signOutButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(tr("Выйти", "Sign out"))
    }

    internal val stayButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(tr("Остаться", "Stay"))
    }

    /**
     * This has no receiver, so it fits plain () -> Unit slots. Its Text uses the styling its slot
     * provides.
     */
    internal val signOutQuestion: @Composable () -> Unit = @Composable {
        Text(tr("Выйти из аккаунта?", "Sign out?"))
    }

    internal val savedSessionNotice: @Composable () -> Unit = @Composable {
        Text(
            text = tr(
                "Сохранённая сессия на этом устройстве будет удалена.",
                "The saved session on this device will be removed.",
            ),
        )
    }

    internal val emailAddressLabel: @Composable () -> Unit = @Composable {
        Text(tr("Электронная почта", "Email address"))
    }

    internal val passwordLabel: @Composable () -> Unit = @Composable {
        Text(tr("Пароль", "Password"))
    }

    internal val trialCodeLabel: @Composable () -> Unit = @Composable {
        Text(tr("Пробный промокод (необязательно)", "Trial code (optional)"))
    }

    /**
     * The labels from here through manageUsersLabel share the RowScope shape, so each one can be
     * dropped into any button's content slot.
     */
    internal val reviewRequestsLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(tr("Открыть заявки", "Review requests"))
    }

    internal val reviewServersLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(tr("Проверить серверы", "Review servers"))
    }

    internal val continueServerSetupLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(tr("Продолжить настройку", "Continue server setup"))
    }

    internal val openServersAndVpsLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(tr("Открыть серверы и личный VPS", "Open servers and personal VPS"))
    }

    internal val manageUsersLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(tr("Управление пользователями", "Manage users"))
    }

    /**
     * fillMaxWidth makes the Text span the full width of its row, not just the width of its
     * string.
     */
    internal val signOutEllipsisButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = tr("Выйти из аккаунта…", "Sign out…"),
            modifier = Modifier.fillMaxWidth(),
        )
    }

    /**
     * The two Text calls have no layout wrapper, so the slot that receives them arranges them. In
     * a Column they stack: a titleMedium heading, then an explanation dimmed with
     * onSurfaceVariant.
     */
    internal val catalogEmptyContent: @Composable () -> Unit = @Composable {
        Text(tr("Каталог управления пока пуст", "The management catalog is empty"), style = MaterialTheme.typography.titleMedium)
        Text(
            text = tr(
                "Добавьте сервер: мастер подготовит узел и зарегистрирует его здесь. Публикация пользователям — отдельный шаг.",
                "Add a server: the wizard prepares and registers it here. Publishing to users is a separate step.",
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /**
     * The arrow is a character inside the string, not a separate icon, so it appears in both
     * language variants.
     */
    internal val backToServersLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(tr("← К серверам", "← Back to servers"))
    }

    internal val changeCountryLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(tr("Изменить страну", "Change country"))
    }

    /**
     * The trailing ellipsis is part of the text. This label and the two after it end with one,
     * unlike confirmLabel and cancelNodeChangeLabel.
     */
    internal val publishLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(tr("Опубликовать…", "Publish…"))
    }

    internal val withdrawLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(tr("Отозвать…", "Withdraw…"))
    }

    internal val retireLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(tr("Вывести из эксплуатации…", "Retire…"))
    }

    internal val confirmLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(tr("Подтвердить", "Confirm"))
    }

    internal val cancelNodeChangeLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(tr("Отмена", "Cancel"))
    }

    internal val confirmNodeChangeLabel: @Composable () -> Unit = @Composable {
        Text(tr("Подтвердить изменение узла", "Confirm node change"))
    }

    internal val reviewLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(tr("Рассмотреть…", "Review…"))
    }

    internal val approveLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(tr("Подтвердить", "Approve"))
    }

    internal val cancelApprovalLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(tr("Отмена", "Cancel"))
    }

    internal val approveAccessLabel: @Composable () -> Unit = @Composable {
        Text(tr("Одобрить доступ", "Approve access"))
    }

    internal val activityLogLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(tr("Журнал действий", "Activity log"))
    }

    /**
     * Like catalogEmptyContent, this emits two Text calls with no wrapper. The heading uses the
     * theme's error colour and titleLarge, and the follow-up line is dimmed.
     */
    internal val accessDeniedContent: @Composable () -> Unit = @Composable {
        Text(
            tr("Доступ не одобрен", "Access was not approved"),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.titleLarge,
        )
        Text(
            tr("Свяжитесь с администратором сервиса.", "Contact the service administrator."),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    internal val refreshStatusLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(tr("Обновить статус", "Refresh status"))
    }

    /**
     * The LazyItemScope receiver lets this be passed straight to a LazyColumn item. The heading
     * starts from the headlineSmall style, and its weight is then set to SemiBold.
     */
    internal val serversTitle: @Composable LazyItemScope.() -> Unit = @Composable {
        Text(tr("Серверы", "Servers"), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
    }

    /**
     * This only forwards to ServerLatencyExplanation, so the list item draws whatever that
     * composable draws. Wrapping it here lets every list share one lambda instance for that item.
     */
    internal val serverLatencyExplanation: @Composable LazyItemScope.() -> Unit = @Composable {
        ServerLatencyExplanation()
    }

    /**
     * This is the one list-item message given an explicit colour, onSurfaceVariant. The three
     * messages after it set no colour, so they take it from LocalContentColor, as Text does by
     * default.
     */
    internal val noServersText: @Composable LazyItemScope.() -> Unit = @Composable {
        Text(
            tr(
                "Нет доступных серверов. Обновите каталог или попробуйте позже.",
                "No servers available. Refresh the catalog or try again later.",
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    internal val catalogAfterApprovalText: @Composable LazyItemScope.() -> Unit = @Composable {
        Text(tr("Каталог станет доступен после одобрения учётной записи.", "The catalog will be available after your account is approved."))
    }

    internal val catalogClosedText: @Composable LazyItemScope.() -> Unit = @Composable {
        Text(tr("Доступ к каталогу закрыт. Обратитесь к администратору сервиса.", "Catalog access is closed. Contact the service administrator."))
    }

    internal val refreshAccountStatusText: @Composable LazyItemScope.() -> Unit = @Composable {
        Text(tr("Обновите статус аккаунта.", "Refresh account status."))
    }
}
