/*
 * Renders an administrator-only activity log as one lazy list: a header with back, refresh,
 * progress, error and empty-state parts, one block per loaded event, and a footer that reports the
 * count and offers paging. All data comes from ServiceUiState. User choices go back out only as
 * ServiceAction values (CloseAudit, RefreshAudit, LoadMoreAudit) through onAction, so loading and
 * paging happen outside this screen. Small helpers turn server codes and identities into readable
 * text.
 */
package app.welberia.client.service.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.welberia.client.service.ServiceAction
import app.welberia.client.service.ServiceUiState

import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Draws the log from the state passed in and holds no data of its own besides the scroll position
 * and the date formatter; television switches to larger padding, spacing and button heights.
 */
@Composable
fun AdminAuditScreen(
    state: ServiceUiState,
    television: Boolean,
    onAction: (ServiceAction) -> Unit,
) {
    // Nothing is drawn without an account, and nothing is drawn unless both the UI state and the
    // account itself carry the administrator flag.
    val account = state.account ?: return
    if (!state.administrator || !account.admin) return

    // Any refresh, page load or general operation counts as busy, and this one flag disables both
    // the refresh and the load-more buttons, so a second request cannot start while one is
    // running.
    val busy = state.auditBusy || state.auditLoadingMore || state.busy
    // Built once and kept across recompositions; the attached system zone makes every timestamp
    // appear in device time, as the header text promises.
    val formatter = remember {
        DateTimeFormatter
            .ofPattern("dd.MM.yyyy HH:mm:ss", Locale.getDefault())
            .withZone(ZoneId.systemDefault())
    }
    val listState = rememberLazyListState()
    // Jump back to the top when a refresh starts.
    LaunchedEffect(state.auditBusy) {
        // The effect restarts each time auditBusy changes, but it scrolls only on the change to
        // true; the end of a refresh leaves the position alone.
        if (state.auditBusy) listState.scrollToItem(0)
    }
    // widthIn caps the list at 900dp before fillMaxWidth takes the remaining space, so wide
    // screens get a centred-width column rather than full-bleed rows.
    LazyColumn(
        state = listState,
        modifier = Modifier
            .fillMaxHeight()
            .widthIn(max = 900.dp)
            .fillMaxWidth()
            .testTag("audit-list"),
        contentPadding = PaddingValues(
            horizontal = if (television) 48.dp else 20.dp,
            vertical = if (television) 18.dp else 12.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(if (television) 16.dp else 12.dp),
    ) {
        // The fixed key keeps the header's identity stable while event items are added or replaced
        // below it.
        item(key = "header") {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                TextButton(
                    onClick = { onAction(ServiceAction.CloseAudit) },
                    modifier = Modifier.heightIn(min = 48.dp).testTag("audit-back"),
                ) { Text(tr("Назад", "Back")) }
                Text(
                    tr("Журнал действий", "Activity log"),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    tr(
                        "Действия администраторов за последние 90 дней. Время указано по часовому поясу устройства.",
                        "Administrator actions from the last 90 days. Times use this device's time zone.",
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                OutlinedButton(
                    onClick = { onAction(ServiceAction.RefreshAudit) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = if (television) 64.dp else 48.dp)
                        .testTag("audit-refresh"),
                    enabled = !busy,
                ) { Text(tr("Обновить журнал", "Refresh log")) }
                // Only a full refresh shows this bar; a page load shows its progress in the
                // load-more button label instead.
                if (state.auditBusy) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth().testTag("audit-progress"))
                }
                state.auditErrorCode?.let { code ->
                    Text(
                        text = auditError(code),
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.testTag("audit-error"),
                    )
                }
                // The empty message needs all four checks to hold, so it never shows during a
                // refresh, after an error, or while the server still has a cursor for more pages.
                if (
                    state.auditEntries.isEmpty() &&
                    !state.auditBusy &&
                    state.auditErrorCode == null &&
                    state.auditNextCursor == null
                ) {
                    Text(tr("Действий пока нет", "No actions yet"), style = MaterialTheme.typography.titleMedium)
                    Text(
                        tr(
                            "Здесь появятся одобрения доступа, изменения аккаунтов и действия с серверами.",
                            "Access approvals, account changes and server actions will appear here.",
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        // Keys get an "event:" prefix so they cannot clash with the "header" and "footer" keys;
        // event ids must still be unique among themselves, because LazyColumn rejects duplicate
        // keys.
        items(state.auditEntries, key = { event -> "event:${event.id}" }) { event ->
            Column(
                modifier = Modifier.fillMaxWidth().testTag("audit-event-${event.id}"),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(auditAction(event.action), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text(formatter.format(event.at), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
                Text(tr("Кто: ", "By: ") + auditIdentity(event.actorLabel, event.actorId))
                // The target label follows the action's prefix: "node-published" yields "Server:
                // ", while "block" or "role" yields "Account: ".
                val target = if (event.action.startsWith("node-")) tr("Сервер: ", "Server: ") else tr("Аккаунт: ", "Account: ")
                Text(target + auditIdentity(event.targetLabel, event.targetId), color = MaterialTheme.colorScheme.onSurfaceVariant)
                HorizontalDivider(modifier = Modifier.padding(top = 10.dp))
            }
        }
        // The footer appears once anything is loaded or another page exists; with no entries and
        // no cursor, the header's empty message stands alone.
        if (state.auditEntries.isNotEmpty() || state.auditNextCursor != null) {
            item(key = "footer") {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(
                        text = tr("Загружено событий: ${state.auditEntries.size}", "Events loaded: ${state.auditEntries.size}"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The branch order matters: the limit notice wins even when a cursor remains,
                    // so loading stops at the cap until a refresh, and the "all loaded" text shows
                    // only when no cursor is left.
                    when {
                        state.auditLimitReached -> Text(
                            tr(
                                "Показаны последние 2000 загруженных событий. Обновите журнал, чтобы увидеть новые действия.",
                                "The 2,000 loaded events limit has been reached. Refresh the log to see new actions.",
                            ),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        state.auditNextCursor != null -> OutlinedButton(
                            onClick = { onAction(ServiceAction.LoadMoreAudit) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = if (television) 64.dp else 48.dp)
                                .testTag("audit-load-more"),
                            enabled = !busy,
                        ) {
                            // The button stays in place during a page load and only its label
                            // changes, so focus on television does not jump.
                            Text(
                                if (state.auditLoadingMore) tr("Загрузка…", "Loading…")
                                else tr("Загрузить ещё", "Load more"),
                            )
                        }
                        else -> Text(
                            tr("Все доступные события загружены", "All available events are loaded"),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Uses the label when it is non-empty and otherwise falls back to a shortened id; for example,
 * label "" with id "abcdef0123456789" gives "ID abcdef012345", and an id shorter than 12
 * characters is shown whole.
 */
internal fun auditIdentity(label: String, id: String): String =
    label.ifEmpty { "ID ${id.take(12)}" }

/**
 * Sorts server error codes into three messages: the feature is unavailable, the paging position is
 * stale and needs a refresh, or any other failure, which covers unknown codes too.
 */
@Composable
private fun auditError(code: String): String = when (code) {
    "unsupported", "not_found" -> tr(
        "Этот сервер ещё не поддерживает журнал действий.",
        "This server does not support the activity log yet.",
    )
    "conflict", "audit_cursor_expired", "invalid_request" -> tr(
        "Список устарел. Нажмите «Обновить журнал».",
        "This list has expired. Select Refresh log.",
    )
    else -> tr(
        "Не удалось загрузить события. Проверьте соединение, затем повторите загрузку или обновите журнал.",
        "Events could not be loaded. Check the connection, then retry loading or refresh the log.",
    )
}

/**
 * Turns an action code into a title, and any code not listed here falls back to a generic
 * administrator-action title; the "node-" codes here are the ones the event list shows with a
 * server target.
 */
@Composable
private fun auditAction(action: String): String = when (action) {
    "grant" -> tr("Доступ выдан заново", "Access granted again")
    "approve" -> tr("Доступ одобрен", "Access approved")
    "block" -> tr("VPN-доступ заблокирован", "VPN access blocked")
    "extend" -> tr("Доступ продлён", "Access extended")
    "limit" -> tr("Лимит устройств изменён", "Device limit changed")
    "device_revoke" -> tr("Устройство отозвано", "Device revoked")
    "role" -> tr("Права администратора изменены", "Administrator role changed")
    "node-register" -> tr("Сервер добавлен", "Server added")
    "node-country" -> tr("Страна сервера изменена", "Server country changed")
    "node-published" -> tr("Сервер опубликован", "Server published")
    "node-draft" -> tr("Сервер переведён в черновик", "Server moved to draft")
    "node-retired" -> tr("Сервер выведен из эксплуатации", "Server retired")
    "node-withdrawn" -> tr("Сервер отозван", "Server withdrawn")
    else -> tr("Действие администратора", "Administrator action")
}
