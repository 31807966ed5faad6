/*
 * Compose UI for two management views of the service screen: the signed-in user's own device
 * slots, and an administrator's user list with per-account detail. ManagementScreens reads
 * ServiceUiState, picks which view to draw and shows nothing when neither view is open. Every user
 * intent leaves as a ServiceAction passed to onAction; the only state kept here is local dialog
 * and search state. Device revocations and account changes carry the revision of the data they
 * were built from, and local state is re-keyed on those revisions so stale choices are dropped.
 * Every management view ends with a refresh button.
 */
package app.welberia.client.service.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.welberia.client.service.ServiceAction
import app.welberia.client.service.ServiceUiState
import app.welberia.client.service.api.ServiceAccount
import app.welberia.client.service.api.ServiceAdminAccount
import app.welberia.client.service.api.ServiceDevices
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Entry point for both management views; the devices view takes priority and returns early, so the
 * users view is drawn only when devicesOpen is false.
 */
@Composable
internal fun ManagementScreens(
    state: ServiceUiState,
    television: Boolean,
    onAction: (ServiceAction) -> Unit,
) {
    // Action buttons are disabled while any operation is running or an error is shown;
    // ManagementRefresh computes its own flag without errorCode, so refresh stays usable after an
    // error.
    val controlsEnabled = !state.busy && !state.managementBusy && state.errorCode == null
    if (state.devicesOpen) {
        TextButton(
            onClick = remember(onAction) { { onAction(ServiceAction.CloseDevices) } },
            modifier = Modifier.heightIn(min = 48.dp).testTag("devices-back"),
        ) {
            Text(tr("Назад", "Back"))
        }
        Text(
            tr("Мои устройства", "My devices"),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            tr(
                "Место занимает привязанное устройство, даже когда VPN выключен. Выход из аккаунта не освобождает место.",
                "A linked device uses a slot even when VPN is off. Signing out does not free the slot.",
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The progress bar appears above the list while a management request runs, but the last
        // loaded list stays on screen.
        if (state.managementBusy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Passing null as the account marks this as the user's own list, which turns on the "This
        // device" label and the replacement hint in DevicesList.
        state.ownDevices?.let {
            DevicesList(it, null, state.ownDeviceId, controlsEnabled, television, onAction)
        } ?: Text(
            tr(
                "Загрузите устройства, чтобы проверить свободные места.",
                "Load devices to see the available slots.",
            ),
        )
        ManagementRefresh(state, onAction)
        return
    }
    // The users view needs all three checks: the view must be open, the state must flag an
    // administrator, and the loaded account itself must carry admin = true.
    if (!state.usersOpen || !state.administrator || state.account?.admin != true) return
    // Keyed on the signed-in account id, so the search text is cleared when a different account is
    // loaded.
    val query = remember(state.account?.id) { mutableStateOf("") }
    // singleOrNull yields null both when no entry has the selected id and when several do, and
    // either case leads to the "user unavailable" branch below.
    val selected = state.adminAccounts.singleOrNull { it.account.id == state.selectedUserId }
    TextButton(
        onClick = remember(onAction, state) {
            {
                // Back steps from a selected user to the list first, and only closes the users
                // view when no user is selected.
                onAction(ServiceAction.BackUsers.takeIf { state.selectedUserId != null }
                    ?: ServiceAction.CloseUsers)
            }
        },
        modifier = Modifier.heightIn(min = 48.dp).testTag("users-back"),
    ) {
        Text(
            if (state.selectedUserId != null) {
                tr("К пользователям", "Back to users")
            } else {
                tr("Назад", "Back")
            },
        )
    }
    if (state.managementBusy) LinearProgressIndicator(Modifier.fillMaxWidth())
    if (state.selectedUserId == null) {
        Text(
            tr("Пользователи", "Users"),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            tr(
                "Доступ, устройства и права администраторов.",
                "Manage access, devices and administrator roles.",
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The keyboard's search key only hides the keyboard, because filtering already happens on
        // every keystroke.
        val keyboardController = LocalSoftwareKeyboardController.current
        val keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.None,
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Email,
            imeAction = ImeAction.Search,
        )
        val keyboardActions = KeyboardActions(onSearch = { keyboardController?.hide() })
        // Input is cut to its first 254 characters, so a long paste is truncated rather than
        // refused.
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it.take(254) },
            modifier = Modifier.fillMaxWidth().testTag("users-search"),
            label = { Text(tr("Поиск по email", "Search by email")) },
            trailingIcon = {
                if (query.value.isNotEmpty()) {
                    TextButton(
                        onClick = { query.value = "" },
                        modifier = Modifier.testTag("users-search-clear"),
                    ) { Text(tr("Очистить", "Clear")) }
                }
            },
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = true,
        )
        // The filtered list is recomputed only when the account list or the query changes, not on
        // every recomposition.
        val filtered = remember(state.adminAccounts, query.value) {
            searchAdminAccounts(state.adminAccounts, query.value) { it.account.email }
        }
        Text(
            tr("Найдено: ${filtered.size}", "Results: ${filtered.size}"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // The empty-result text is held back while a request runs; a blank query means the list
        // itself is empty, otherwise the query matched nothing.
        if (filtered.isEmpty() && !state.managementBusy) Text(
            if (query.value.isBlank()) {
                tr("Список пользователей пуст. Обновите список.", "No users to display. Refresh the list.")
            } else {
                tr(
                    "Совпадений нет. Проверьте запрос или обновите список.",
                    "No matching users. Check the search or refresh the list.",
                )
            },
        )
        filtered.forEach { item ->
            Column(
                Modifier.fillMaxWidth().padding(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(item.account.email, fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium)
                Text(item.account.managementAccountSummary(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                if (item.account.admin) Text(tr("Администратор", "Administrator"),
                    style = MaterialTheme.typography.labelLarge)
                // Opening a user is done only through SelectUser; the detail view then appears
                // once state.selectedUserId matches an entry in adminAccounts.
                OutlinedButton(
                    onClick = remember(onAction, item) {
                        { onAction(ServiceAction.SelectUser(item.account.id)) }
                    },
                    enabled = controlsEnabled,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                        .testTag("user-open-${item.account.id}"),
                ) { Text(tr("Открыть", "Open")) }
            }
            HorizontalDivider()
        }
    } else if (selected != null) {
        // The detail view receives the shared controlsEnabled flag and narrows it further with its
        // own revision check.
        AccountManagementDetail(state, selected, controlsEnabled, television, onAction)
    } else if (!state.managementBusy) {
        // A selected id with no single matching entry shows this text, except while a request runs
        // and the list may be reloading.
        Text(tr("Пользователь недоступен. Обновите список.",
            "This user is unavailable. Refresh the list."))
    }
    ManagementRefresh(state, onAction)
}

/**
 * Shared refresh button that dispatches RefreshManagement; it is disabled only while busy or
 * managementBusy is set.
 */
@Composable
private fun ManagementRefresh(
    state: ServiceUiState,
    onAction: (ServiceAction) -> Unit,
) {
    val controlsEnabled = !state.busy && !state.managementBusy
    OutlinedButton(
        onClick = remember(onAction) { { onAction(ServiceAction.RefreshManagement) } },
        enabled = controlsEnabled,
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("management-refresh"),
    ) {
        Text(tr("Обновить данные", "Refresh data"))
    }
}

/**
 * Draws the slot list for one account and owns the revoke confirmation dialog; accountId is null for
 * the signed-in user's own devices and the account id when an administrator views someone else's.
 */
@Composable
private fun DevicesList(
    devices: ServiceDevices,
    accountId: String?,
    ownDeviceId: String?,
    enabled: Boolean,
    television: Boolean,
    onAction: (ServiceAction) -> Unit,
) {
    // Holds the zero-based slot index awaiting confirmation; keyed on the list revision and
    // account, so a refreshed list or a switch to another account closes an open dialog.
    val pendingRevocation = remember(devices.revision, accountId) { mutableStateOf<Int?>(null) }
    // A slot counts as occupied when its deviceId is non-empty; for example three slots with ids
    // "a", "" and "b" give "2 of N".
    val occupied = devices.slots.count { it.deviceId.isNotEmpty() }
    Text(tr("Занято $occupied из ${devices.deviceLimit}", "$occupied of ${devices.deviceLimit} slots used"),
        fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
    // The cooldown notice appears only when the next replacement time is set and still in the
    // future; a null or past time hides it.
    if (devices.nextReplacementAt?.isAfter(Instant.now()) == true) {
        Text(
            tr(
                "Следующая замена доступна после ${devices.nextReplacementAt.managementTime()}. Потерянное устройство можно отозвать сейчас.",
                "Next replacement is available after ${devices.nextReplacementAt.managementTime()}. A lost device can still be revoked now.",
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    devices.slots.forEachIndexed { index, slot ->
        val slotNumber = index + 1
        // Slots past deviceLimit are hidden when free but still drawn when occupied; with a limit
        // of 2 and three slots, an empty third slot is skipped, while an occupied one is listed
        // with its revoke button.
        if (index >= devices.deviceLimit && slot.deviceId.isEmpty()) return@forEachIndexed
        Column(Modifier.fillMaxWidth().padding(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The "This device" label applies only in the user's own list and only when the slot
            // holds the current device id.
            val isOwnDevice = accountId == null && ownDeviceId != null && slot.deviceId == ownDeviceId
            Text(
                if (isOwnDevice) {
                    tr("Это устройство · место $slotNumber", "This device · slot $slotNumber")
                } else {
                    tr("Место $slotNumber", "Slot $slotNumber")
                },
                fontWeight = FontWeight.SemiBold,
            )
            if (slot.deviceId.isEmpty()) Text(tr("Свободно", "Available"),
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            else {
                // Only the first 12 characters of the device id are shown; shorter ids appear
                // whole.
                Text(tr("Код устройства: ${slot.deviceId.take(12)}",
                    "Device code: ${slot.deviceId.take(12)}"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Revoke does not act directly; it stores the slot's zero-based index (slotNumber
                // - 1, equal to index) and the dialog below asks for confirmation.
                OutlinedButton(
                    onClick = remember(pendingRevocation, slotNumber) { { pendingRevocation.value = slotNumber - 1 } },
                    enabled = enabled,
                    modifier = Modifier.fillMaxWidth().heightIn(min = if (television) 64.dp else 48.dp)
                        .testTag("device-revoke-$index"),
                ) { Text(tr("Отозвать устройство", "Revoke device")) }
            }
        }
        HorizontalDivider()
    }
    // The replacement instructions appear only in the user's own list, not when an administrator
    // views another account.
    if (accountId == null) Text(
        tr(
            "Для замены отозвите старое устройство, затем подключите VPN на новом. Приложение займёт свободное место с учётом часовой паузы.",
            "To replace a device, revoke the old one and connect VPN on the new one. The app will use an available slot subject to the one-hour cooldown.",
        ),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // The slot is read again from the current list; if the index is out of range or the slot is
    // now empty, no dialog is drawn even though the pending value remains set.
    pendingRevocation.value?.let { slot ->
        val slotSnapshot = devices.slots.getOrNull(slot)?.takeIf { it.deviceId.isNotEmpty() }
            ?: return@let
        AlertDialog(
            onDismissRequest = remember(pendingRevocation) { { pendingRevocation.value = null } },
            confirmButton = {
                TextButton(
                    onClick = remember(onAction, accountId, slot, slotSnapshot, devices) {
                        {
                            // The request carries the account, slot index, the device id seen in
                            // the dialog and the list revision, so the exact device and list
                            // version being revoked travel with it; the dialog then closes.
                            onAction(ServiceAction.RevokeDevice(accountId, slot, slotSnapshot.deviceId, devices.revision))
                            pendingRevocation.value = null
                        }
                    },
                    modifier = Modifier.heightIn(min = 48.dp).testTag("device-revoke-confirm"),
                    enabled = enabled,
                ) { Text(tr("Отозвать", "Revoke")) }
            },
            dismissButton = {
                TextButton(onClick = remember(pendingRevocation) { { pendingRevocation.value = null } },
                    modifier = Modifier.heightIn(min = 48.dp)) { Text(tr("Отмена", "Cancel")) }
            },
            title = { Text(tr("Отозвать устройство?", "Revoke device?")) },
            text = {
                Text(
                    tr(
                        "Место ${slot + 1} будет освобождено. Действующий VPN-доступ будет отозван; без связи узла с управлением это может занять до 24 часов. Для нового устройства сохраняется часовая пауза между заменами.",
                        "Slot ${slot + 1} will be freed. VPN access will be revoked; if the node cannot reach management, this can take up to 24 hours. The one-hour replacement cooldown still applies.",
                    ),
                )
            },
        )
    }
}

/**
 * Detail view for one administrated account: status-dependent access buttons, the role toggle,
 * that account's device list and a single confirmation dialog driven by a string action key.
 */
@Composable
private fun AccountManagementDetail(
    state: ServiceUiState,
    entry: ServiceAdminAccount,
    controlsEnabled: Boolean,
    television: Boolean,
    onAction: (ServiceAction) -> Unit,
) {
    val account = entry.account
    // An administrator viewing their own entry gets no access buttons, and revoke is disabled on
    // their own device list.
    val isSelf = account.id == state.account?.id
    // Account actions are allowed only when the loaded device list carries the same revision as
    // the account entry, so neither is acted on while the two come from different loads.
    val devicesMatchEntry = state.selectedAccountDevices?.revision == entry.revision
    val accountControlsEnabled = controlsEnabled && devicesMatchEntry
    // Holds the action key of the open dialog ("extend", "limit", "block", "grant" or "role"); it
    // is reset whenever the account, its revision or state.passwordEpoch changes.
    val pendingAction = remember(account.id, entry.revision, state.passwordEpoch) { mutableStateOf<String?>(null) }
    Text(account.email, style = MaterialTheme.typography.headlineSmall,
        fontWeight = FontWeight.SemiBold)
    Text(account.managementAccountSummary(),
        color = MaterialTheme.colorScheme.onSurfaceVariant)
    if (account.admin) Text(
        tr(
            "Роль: администратор. Доступ к управлению не зависит от срока VPN.",
            "Role: administrator. Management access is independent of VPN expiry.",
        ),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    if (!isSelf) {
        // Approved accounts can be extended, re-limited or blocked; extend also needs a non-null
        // expiresAt, so it stays disabled for lifetime access.
        if (account.status == "approved") {
            ManagementButton(
                tr("Продлить доступ…", "Extend access…"),
                accountControlsEnabled && account.expiresAt != null,
                "account-extend",
                remember(pendingAction) { { pendingAction.value = "extend" } },
            )
            ManagementButton(
                tr("Изменить лимит устройств…", "Change device limit…"),
                accountControlsEnabled,
                "account-limit",
                remember(pendingAction) { { pendingAction.value = "limit" } },
            )
            ManagementButton(
                tr("Заблокировать VPN-доступ…", "Block VPN access…"),
                accountControlsEnabled,
                "account-block",
                remember(pendingAction) { { pendingAction.value = "block" } },
            )
        }
        // Rejected or revoked accounts offer only a fresh grant, which picks both a term and a
        // device limit in the dialog.
        if (account.status in setOf("rejected", "revoked")) {
            ManagementButton(
                tr("Выдать доступ заново…", "Grant access again…"),
                accountControlsEnabled,
                "account-grant",
                remember(pendingAction) { { pendingAction.value = "grant" } },
            )
        }
        // Pending accounts get no action buttons here, only a pointer to the Requests section.
        if (account.status == "pending") Text(
            tr("Первичное одобрение выполняется в разделе «Заявки».",
                "Approve initial access in Requests."),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    } else {
        Text(
            tr(
                "Свой VPN-доступ изменять нельзя. Обратитесь к другому администратору.",
                "Ask another administrator to change your own VPN access.",
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    // Counts administrators in the loaded list; when this account is the only one (count 1), the
    // role button is disabled and the note below is shown.
    val lastAdministrator = account.admin && state.adminAccounts.count { it.account.admin } <= 1
    ManagementButton(
        if (account.admin) {
            tr("Снять права администратора…", "Remove administrator role…")
        } else {
            tr("Назначить администратором…", "Make administrator…")
        },
        accountControlsEnabled && !lastAdministrator,
        "account-role",
        remember(pendingAction) { { pendingAction.value = "role" } },
    )
    if (lastAdministrator) Text(
        tr(
            "Последнего администратора нельзя лишить прав.",
            "The last administrator cannot lose their role.",
        ),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Text(tr("Устройства аккаунта", "Account devices"),
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleLarge,
        modifier = Modifier.padding(top = 12.dp))
    // Nothing is drawn here until a device list for the selected account is loaded.
    state.selectedAccountDevices?.let {
        DevicesList(it, account.id, null, accountControlsEnabled && !isSelf, television, onAction)
    }
    // The stale-data warning appears only when a device list is loaded but its revision differs
    // from the entry's.
    if (state.selectedAccountDevices != null && !devicesMatchEntry) Text(
        tr("Данные изменились. Обновите список перед действием.",
            "The account changed. Refresh before making changes."),
        color = MaterialTheme.colorScheme.error,
    )
    // One dialog serves every action; the action key chooses its title, body and which fields the
    // confirm request fills.
    pendingAction.value?.let { action ->
        val durationIndex = remember(action) { mutableIntStateOf(1) }
        val limit = remember(action) { mutableIntStateOf(account.deviceLimit) }
        // durationValues and durations are index-aligned, and the value 0 means a term without
        // expiry, so index 4 selects "Lifetime".
        val durationValues = listOf(14, 30, 90, 180, 0)
        val durations = listOf(
            tr("14 дней", "14 days"),
            tr("30 дней", "30 days"),
            tr("90 дней", "90 days"),
            tr("180 дней", "180 days"),
            tr("Бессрочно", "Lifetime"),
        )
        // A lower limit is only allowed once no occupied slot lies beyond it.
        val limitFits = state.selectedAccountDevices?.slots?.withIndex()
            ?.none { it.index >= limit.intValue && it.value.deviceId.isNotEmpty() } == true
        // Confirm is enabled only when account controls are enabled and, for limit or grant,
        // limitFits holds; with no device list loaded limitFits is false, so limit and grant
        // cannot be confirmed.
        AlertDialog(
            onDismissRequest = remember(pendingAction) { { pendingAction.value = null } },
            confirmButton = {
                TextButton(onClick = remember(onAction, entry, account, action, durationValues, limit, durationIndex, pendingAction) {
                    {
                    // Fields not used by the action are sent as 0 or false; for example "block"
                    // sends devices 0, days 0, lifetime false and admin false.
                    val selectedLimit = limit.intValue.takeIf { action == "limit" || action == "grant" } ?: 0
                    // For extend or grant, index 2 sends days 90 with lifetime false, while
                    // index 4 sends days 0 with lifetime true; for "role", admin is
                    // the opposite of the current flag, so confirming flips the role.
                    onAction(ServiceAction.ChangeAccount(
                        accountId = account.id,
                        expectedRevision = entry.revision,
                        kind = action,
                        devices = selectedLimit,
                        days = if (action == "extend" || action == "grant") durationValues[durationIndex.intValue] else 0,
                        lifetime = if (action == "extend" || action == "grant") durationValues[durationIndex.intValue] == 0 else false,
                        admin = when (action) {
                            "role" -> !account.admin
                            else -> false
                        },
                    ))
                    // The dialog closes right after dispatch; the result of the change arrives
                    // through new state, not here.
                    pendingAction.value = null
                }
                }, modifier = Modifier.heightIn(min = 48.dp).testTag("account-command-confirm"),
                    enabled = accountControlsEnabled && (action !in setOf("limit", "grant") || limitFits)) {
                    Text(tr("Подтвердить", "Confirm"))
                }
            },
            dismissButton = { TextButton(onClick = remember(pendingAction) { { pendingAction.value = null } },
                modifier = Modifier.heightIn(min = 48.dp)) { Text(tr("Отмена", "Cancel")) } },
            title = {
                Text(when (action) {
                    "extend" -> tr("Продление доступа", "Extend access")
                    "grant" -> tr("Повторная выдача доступа", "Grant access again")
                    "block" -> tr("Блокировка VPN", "Block VPN")
                    "limit" -> tr("Лимит устройств", "Device limit")
                    else -> tr("Права администратора", "Administrator role")
                })
            },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The dialog names the target account by email above the action-specific text.
                    Text(entry.account.email)
                    // Extend and grant share the term picker; only their explanatory text differs.
                    if (action in setOf("extend", "grant")) {
                        Text(
                            if (action == "extend") {
                                tr(
                                    "Оставшийся оплаченный срок сохранится. Для истёкшего доступа новый срок начинается сейчас.",
                                    "Remaining paid time is preserved. Expired access restarts from now.",
                                )
                            } else {
                                tr(
                                    "Новый срок начнётся после подтверждения.",
                                    "The new term starts after confirmation.",
                                )
                            },
                        )
                        // ChoiceMenu receives the current label, all options and the selected
                        // index, and writes the chosen index back into durationIndex.
                        ChoiceMenu(
                            durations[durationIndex.intValue],
                            durations,
                            durationIndex.intValue,
                        ) { durationIndex.intValue = it }
                    }
                    // Limit and grant share the device limit picker, which always offers 1 to 5.
                    if (action in setOf("limit", "grant")) {
                        // Options are zero-based while the limit is one-based: a limit of 3 shows
                        // index 2 as selected, and picking index 4 sets the limit to 5.
                        ChoiceMenu(
                            tr("Устройств: ${limit.intValue}", "Devices: ${limit.intValue}"),
                            (1..5).map { it.toString() },
                            limit.intValue - 1,
                        ) { limit.intValue = it + 1 }
                        // When an occupied slot lies at or past the chosen limit, this error is
                        // shown next to the disabled confirm button; for example a limit of 2 with
                        // slot index 2 occupied.
                        if (!limitFits) Text(
                            tr(
                                "Сначала отзовите устройства в местах выше нового лимита.",
                                "Revoke devices in slots above the new limit first.",
                            ),
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                    // The block text lists what is revoked and what is kept, since the confirm
                    // request carries no further options for this action.
                    if (action == "block") Text(
                        tr(
                            "Новые VPN-подключения будут запрещены, действующий доступ отозван. Без связи узла с управлением отзыв может занять до 24 часов. Вход в аккаунт и занятые места сохранятся.",
                            "New VPN connections will be denied and current access revoked. A node disconnected from management may take up to 24 hours to apply revocation. Account sign-in and occupied slots remain.",
                        ),
                    )
                    // The role text depends on the current flag, since the same action either
                    // grants or removes administrator rights.
                    if (action == "role") Text(
                        if (account.admin) {
                            tr(
                                "Доступ к управлению сервисом будет снят. Личный VPN-доступ не меняется.",
                                "Management access will be removed. Personal VPN access is unchanged.",
                            )
                        } else {
                            tr(
                                "Этот пользователь получит полные права управления пользователями, администраторами и серверами.",
                                "This user will receive full control over users, administrators and servers.",
                            )
                        },
                    )
                }
            },
        )
    }
}

/**
 * Full-width outlined button used for every account action, with a minimum height of 48 dp and a
 * test tag for UI tests.
 */
@Composable
private fun ManagementButton(
    label: String,
    enabled: Boolean,
    tag: String,
    onClick: () -> Unit,
) {
    // The click handler is passed through unchanged; callers remember it so the button keeps the
    // same lambda across recompositions.
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag(tag),
        enabled = enabled,
    ) {
        Text(label)
    }
}

/**
 * One-line status text for an account; only approved accounts add expiry and device limit, for
 * example "Access approved · until 05.03.2025 14:00 · 3 devices".
 */
@Composable
internal fun ServiceAccount.managementAccountSummary(): String {
    // Any status other than approved, rejected or pending, including revoked, is shown as blocked.
    val label = when (status) {
        "approved" -> tr("Доступ одобрен", "Access approved")
        "rejected" -> tr("Заявка отклонена", "Request rejected")
        "pending" -> tr("Ожидает одобрения", "Pending approval")
        else -> tr("VPN-доступ заблокирован", "VPN access blocked")
    }
    // A null expiresAt reads as lifetime access.
    val expiry = expiresAt?.let { tr("до ${it.managementTime()}", "until ${it.managementTime()}") }
        ?: tr("бессрочно", "lifetime")
    return if (status == "approved") {
        "$label · $expiry · $deviceLimit ${tr("устр.", "devices")}"
    } else {
        label
    }
}

/**
 * Formats an instant as day.month.year hours:minutes in the device's default time zone, using a
 * 24-hour clock.
 */
private fun Instant.managementTime(): String = DateTimeFormatter
    .ofPattern("dd.MM.yyyy HH:mm", Locale.getDefault())
    .format(atZone(ZoneId.systemDefault()))
