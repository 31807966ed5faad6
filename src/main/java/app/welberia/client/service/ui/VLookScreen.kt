/*
 * Shows the linking screen for the account state in ServiceUiState.vlook and sends every user
 * choice upward as a ServiceAction, keeping only a confirmation flag and a ticking clock of its
 * own. The branch shown follows status.state, except that a pending request whose expiresAt the
 * local clock has reached is drawn as expired without waiting for the service to say so. Buttons
 * that send a VLookAction are disabled while vlookBusy is true. Cancelling a request or unlinking
 * an account both go through a confirmation dialog before "unlink" is sent.
 */
package app.welberia.client.service.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.welberia.client.service.ServiceAction
import app.welberia.client.service.ServiceUiState

import java.time.Instant

import kotlinx.coroutines.delay

@Composable
internal fun VLookScreen(state: ServiceUiState, onAction: (ServiceAction) -> Unit) {
    // Local to this screen, so a state update from the service does not close an open dialog.
    var confirmUnlink by remember { mutableStateOf(false) }
    val status = state.vlook
    // Held in Compose state so each assignment recomposes and recomputes expired below.
    var now by remember { mutableStateOf(Instant.now()) }
    // Refresh the clock every second while a pending code is still valid, so its expiry shows up.
    LaunchedEffect(status?.expiresAt) {
        // Keyed on expiresAt, so a new code cancels the old loop and starts a fresh one. Setting
        // the clock first means the first frame is judged against the current time.
        now = Instant.now()
        // Runs zero times unless the request is pending with a future expiry. For example, with
        // expiresAt at 10:00:05 and now at 10:00:03, the loop ticks at :04 and :05, then stops
        // because now is no longer before expiresAt.
        while (status?.state == "pending" && status.expiresAt != null && now.isBefore(status.expiresAt)) {
            delay(1_000)
            now = Instant.now()
        }
    }
    // A pending request with a null expiresAt never counts as expired here.
    val expired = status?.state == "expired" || (status?.state == "pending" && status.expiresAt != null && !now.isBefore(status.expiresAt))
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        TextButton({ onAction(ServiceAction.CloseVLook) }) { Icon(Icons.AutoMirrored.Default.ArrowBack, null); Text(textFor("back")) }
        Text("VLook", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        Text(
            tr(
                "При активности в VLook за последние 72 часа доступен тариф 99 ₽ на 30 дней для одного устройства. Обычный тариф — 199 ₽. Оплата здесь не производится.",
                "If active in VLook in the last 72 hours, the rate is ₽99 for one device for 30 days. The regular rate is ₽199. No payment is made here."
            )
        )
        if (state.vlookBusy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // "vlook_unavailable" gets its own sentence, and every other error code is passed to
        // messageFor.
        state.vlookError?.let { Text(if (it == "vlook_unavailable") tr("Связь с VLook пока недоступна.", "VLook linking is currently unavailable.") else messageFor(it), color = MaterialTheme.colorScheme.error) }
        // Substituting "expired" sends a locally lapsed code to the same branch as a
        // service-reported expiry. A null status or an unknown state matches no branch and shows
        // nothing here.
        when (if (expired) "expired" else status?.state) {
            "unlinked", "expired" -> {
                Text(if (expired) tr("Срок кода истёк.", "The code expired.") else tr("Аккаунт не привязан.", "No account linked."))
                Button(
                    onClick = { onAction(ServiceAction.VLookAction("begin")) },
                    enabled = !state.vlookBusy
                ) { Text(tr("Начать привязку", "Start linking")) }
            }
            "pending" -> {
                Text(
                    tr(
                        "Откройте VLook → Настройки → WelbeRia, введите код и подтвердите привязку.",
                        "Open VLook → Settings → WelbeRia, enter the code and approve the link."
                    )
                )
                // A false isNullOrEmpty proves both status and code are non-null, which the !!
                // calls depend on.
                if (!status?.code.isNullOrEmpty()) {
                    Text(status!!.code!!, style = MaterialTheme.typography.headlineMedium)
                } else {
                    Text(tr("Код недоступен. Создайте новый запрос.", "Code unavailable. Create a new request."))
                }
                OutlinedButton(
                    onClick = { onAction(ServiceAction.VLookAction("poll")) },
                    enabled = !state.vlookBusy
                ) { Text(tr("Проверить сейчас", "Check now")) }
                // Sends the same "begin" as the expired branch, asking for a new code in place of
                // this one.
                OutlinedButton(
                    onClick = { onAction(ServiceAction.VLookAction("begin")) },
                    enabled = !state.vlookBusy
                ) { Text(tr("Создать новый запрос", "Create a new request")) }
                // Opens the same dialog as unlinking, so cancelling a pending request also ends in
                // "unlink".
                OutlinedButton(
                    onClick = { confirmUnlink = true },
                    enabled = !state.vlookBusy
                ) { Text(tr("Отменить", "Cancel")) }
            }
            "linked" -> {
                // A missing username shows as an empty name after the label.
                Text(tr("Привязан: ${status?.username.orEmpty()}", "Linked: ${status?.username.orEmpty()}"))
                Text(
                    when (status?.eligible) {
                        true -> tr("Активность подтверждена; тариф доступен.", "Activity confirmed; rate available.")
                        false -> tr("Активность за 72 часа не подтверждена.", "No activity in the last 72 hours confirmed.")
                        null -> tr("Активность ещё не проверена.", "Activity has not been checked.")
                    }
                )
                OutlinedButton(
                    onClick = { onAction(ServiceAction.VLookAction("check")) },
                    enabled = !state.vlookBusy
                ) { Text(tr("Проверить активность", "Check activity")) }
                OutlinedButton(
                    onClick = { confirmUnlink = true },
                    enabled = !state.vlookBusy
                ) { Text(tr("Отвязать аккаунт", "Unlink account")) }
            }
        }
        // Offers a retry only when no status has loaded and no request is in flight.
        if (status == null && !state.vlookBusy) {
            OutlinedButton({ onAction(ServiceAction.VLookAction("")) }) { Text(tr("Обновить", "Refresh")) }
        }
    }
    // The dialog sits outside the Column so it overlays the scrolling content. Its wording follows
    // whether status is pending when it is drawn. Confirming clears the flag before sending
    // "unlink", and dismissing only clears the flag.
    if (confirmUnlink) AlertDialog(onDismissRequest = { confirmUnlink = false }, title = { Text(if (status?.state == "pending") tr("Отменить запрос?", "Cancel request?") else tr("Отвязать VLook?", "Unlink VLook?")) }, text = { Text(tr("Это действие нельзя отменить.", "This action cannot be undone.")) }, confirmButton = { TextButton({ confirmUnlink = false; onAction(ServiceAction.VLookAction("unlink")) }) { Text(if (status?.state == "pending") tr("Отменить запрос", "Cancel request") else tr("Отвязать", "Unlink")) } }, dismissButton = { TextButton({ confirmUnlink = false }) { Text(textFor("cancel")) } })
}
