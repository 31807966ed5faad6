/*
 * The service face's entry screen. It draws ServiceUiState by phase: a spinner while loading, a
 * note when the build has no service, a retry after a storage failure, the sign-in form when
 * signed out and, with an account, three sections (overview with the VPN and the server catalog,
 * the account with its links, and administration for administrators). Each open flag of the state
 * replaces the sections with its own screen; split tunnelling, the data notice and the confirming
 * dialogs are local state. Every user intent leaves as a ServiceAction through onAction.
 */
package app.welberia.client.service.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.AdminPanelSettings
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.welberia.client.BuildConfig
import app.welberia.client.service.ServiceAction
import app.welberia.client.service.ServicePhase
import app.welberia.client.service.ServiceUiState
import app.welberia.client.service.api.ServiceAccount
import app.welberia.client.service.latency.ServerLatencyMonitor
import app.welberia.client.ui.Wordmark
import app.welberia.client.update.WelbeRiaUpdateSection
import app.welberia.client.vpn.VpnPhase
import app.welberia.client.service.ui.ServiceScreenLabels as Labels

/**
 * section only seeds the account tab. Because it keys the saved tab state, a different section
 * value replaces whatever tab the user had picked.
 */
@Composable
fun ServiceScreen(
    state: ServiceUiState,
    isTelevision: Boolean,
    onAction: (ServiceAction) -> Unit,
    section: String = "overview",
) {
    // The split tunnelling panel and the data notice flags are rememberSaveable, so they survive
    // configuration changes. Neither is part of ServiceUiState.
    var splitOpen by rememberSaveable { mutableStateOf(false) }
    var noticeOpen by rememberSaveable { mutableStateOf(false) }
    // The account's tab is kept here, so closing a panel returns to the tab it was opened from.
    val tab = rememberSaveable(section) { mutableStateOf(section) }
    // Back closes the open panel first; pairing handles Back itself.
    val back = when {
        // The first open flag in this order decides what Back sends, matching the order the body
        // checks panels below.
        state.managedOpen -> ServiceAction.CloseManagedNode
        state.auditOpen -> ServiceAction.CloseAudit
        state.vlookOpen -> ServiceAction.CloseVLook
        state.promotionsOpen -> ServiceAction.ClosePromotions
        state.devicesOpen -> ServiceAction.CloseDevices
        // Inside a selected user, Back returns to the user list. Only from the list does it close
        // the users panel.
        state.usersOpen -> if (state.selectedUserId != null) ServiceAction.BackUsers else ServiceAction.CloseUsers
        else -> null
    }
    // Enabled only when a state panel or split tunnelling is open; otherwise Back passes on to the
    // system. A state panel takes precedence over the local split flag.
    BackHandler(back != null || splitOpen) { if (back != null) onAction(back) else splitOpen = false }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Box(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
            // Branch order matters. Pairing wins even while loading. The phase checks come before
            // every panel flag, so no panel opens unless the phase is Account. The local split
            // flag is checked only after all state panels.
            when {
                state.tvPairingOpen || state.phonePairing != null -> ServicePairingContent(state, isTelevision, onAction)
                state.phase == ServicePhase.Loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                state.phase != ServicePhase.Account -> SignedOutContent(state, isTelevision, onAction) { noticeOpen = true }
                state.managedOpen -> ManagedNodeWizard(state, isTelevision, onAction)
                state.auditOpen -> AdminAuditScreen(state, isTelevision, onAction)
                state.vlookOpen -> VLookScreen(state, onAction)
                state.promotionsOpen -> PromotionScreen(state, isTelevision, onAction) { noticeOpen = true }
                // Devices and users share one scrolling column with the common error and notice
                // lines on top.
                state.devicesOpen || state.usersOpen -> ServiceColumn(isTelevision) { ErrorLines(state); ManagementScreens(state, isTelevision, onAction) }
                splitOpen -> SplitTunnelSettings(state, isTelevision, onDisconnect = { onAction(ServiceAction.Disconnect) }, onBack = { splitOpen = false })
                else -> AccountContent(state, isTelevision, onAction, tab, { splitOpen = true }) { noticeOpen = true }
            }
        }
    }
    // The country editor is composed after the Surface, so it draws over whatever screen is
    // showing. It appears only in the Account phase with a node chosen.
    if (state.phase == ServicePhase.Account && state.countryNodeId != null) NodeCountryEditor(state, isTelevision, onAction)
    // The notice is last, so it sits above the country editor as well. Its close callback only
    // resets the local flag.
    if (noticeOpen) ServiceDataNotice { noticeOpen = false }
}

// A scrolling column capped at 720 dp, with wider margins on television.
@Composable
internal fun ServiceColumn(television: Boolean, content: @Composable ColumnScope.() -> Unit) {
    // The width cap is applied after fillMaxSize and verticalScroll. The scrolling area therefore
    // fills the screen while the content is limited to 720 dp. Children are spaced 12 dp apart.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).widthIn(max = 720.dp)
            .padding(horizontal = if (television) 48.dp else 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

@Composable
private fun ServiceButton(onClick: () -> Unit, tag: String, television: Boolean, enabled: Boolean = true, content: @Composable RowScope.() -> Unit) {
    // Full-width outlined button with a minimum height of 64 dp on television and 48 dp elsewhere,
    // tagged for UI tests.
    OutlinedButton(onClick, Modifier.fillMaxWidth().heightIn(min = if (television) 64.dp else 48.dp).testTag(tag), enabled, content = content)
}

@Composable
private fun ErrorLines(state: ServiceUiState) {
    // Errors use the error colour and notices the secondary colour. Both can show at once.
    state.errorCode?.let { Text(messageFor(it), color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("service-error")) }
    state.noticeCode?.let { Text(messageFor(it), color = MaterialTheme.colorScheme.secondary, modifier = Modifier.testTag("service-notice")) }
}

/**
 * Unconfigured, StorageError and SignedOut. The password lives only in this composition: it is
 * cleared when the screen stops, when it leaves and after each submission.
 */
@Composable
private fun SignedOutContent(state: ServiceUiState, television: Boolean, onAction: (ServiceAction) -> Unit, openNotice: () -> Unit) {
    // The email and the trial code are saveable and survive configuration changes. The password
    // uses plain remember and resets with each passwordEpoch.
    var email by rememberSaveable { mutableStateOf("") }
    var password by remember(state.passwordEpoch) { mutableStateOf("") }
    var trialCode by rememberSaveable { mutableStateOf("") }
    val owner = LocalLifecycleOwner.current
    // The password state is recreated whenever passwordEpoch changes. rememberUpdatedState lets
    // the observer, registered once per lifecycle owner, always clear the current password instead
    // of a stale one.
    val latestClear = rememberUpdatedState({ password = "" })
    DisposableEffect(owner) {
        // ON_STOP clears the password, so it does not stay in memory while the app is in the
        // background.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) latestClear.value() }
        owner.lifecycle.addObserver(observer)
        // The value returned here is the effect's dispose handle. It is built from the same owner,
        // observer and clearing lambda.
        LifecycleObserverDisposable(owner, observer, latestClear)
    }
    fun submit(register: Boolean) {
        // The email is trimmed, a blank trial code becomes null, and the password is copied to a
        // CharArray before the field is emptied. The register flag picks sign-in or account
        // creation.
        onAction(ServiceAction.Authenticate(email.trim(), password.toCharArray(), register, trialCode.trim().ifEmpty { null }))
        password = ""
    }
    ServiceColumn(television) {
        Wordmark(television)
        ErrorLines(state)
        when (state.phase) {
            ServicePhase.Unconfigured -> Text(tr("Сервис не настроен в этой сборке.", "The service is not configured in this build."))
            ServicePhase.StorageError -> {
                // The fallback storage message shows only when ErrorLines has no specific error to
                // display, so the two never duplicate.
                if (state.errorCode == null) Text(messageFor("storage_unavailable"), color = MaterialTheme.colorScheme.error)
                ServiceButton({ onAction(ServiceAction.RetryStorage) }, "service-retry-storage", television, !state.busy, ServiceTvPairingScreenLabels.retryLabel)
            }
            else -> {
                if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                // The input caps are 254 characters for the email, 256 for the password and 32 for
                // the trial code.
                OutlinedTextField(email, { email = it.take(254) }, Modifier.fillMaxWidth().testTag("service-email"), label = Labels.emailAddressLabel,
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
                OutlinedTextField(password, { password = it.take(256) }, Modifier.fillMaxWidth().testTag("service-password"), label = Labels.passwordLabel,
                    singleLine = true, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
                OutlinedTextField(trialCode, { trialCode = it.take(32) }, Modifier.fillMaxWidth().testTag("service-trial-code"), label = Labels.trialCodeLabel, singleLine = true)
                // Sign-in and registration share one readiness rule: not busy, an email with
                // non-whitespace text, and any non-empty password.
                val ready = !state.busy && email.isNotBlank() && password.isNotEmpty()
                Button({ submit(false) }, Modifier.fillMaxWidth().heightIn(min = if (television) 64.dp else 48.dp).testTag("service-sign-in"), ready) { Text(tr("Войти", "Sign in")) }
                ServiceButton({ submit(true) }, "service-register", television, ready) { Text(tr("Создать аккаунт", "Create account")) }
                // Phone sign-in for a television is offered only on television builds of this
                // screen.
                if (television) ServiceButton({ onAction(ServiceAction.StartTvPairing) }, "service-tv-pairing", television, !state.busy) { Text(tr("Войти через телефон", "Sign in with your phone")) }
            }
        }
        // Self-hosting and the data notice are offered in every signed-out phase, including
        // Unconfigured and StorageError.
        ServiceButton({ onAction(ServiceAction.SelfHost) }, "service-self-host", television, content = Labels.openServersAndVpsLabel)
        DataNoticeButton(openNotice)
    }
}

@Composable
private fun AccountContent(
    state: ServiceUiState,
    television: Boolean,
    onAction: (ServiceAction) -> Unit,
    tab: MutableState<String>,
    openSplit: () -> Unit,
    openNotice: () -> Unit,
) {
    val account = state.account
    // The admin flavor's coordinator holds only admin accounts in the Account phase; the preview takes the flag from the build.
    val admin = state.administrator
    // listOfNotNull drops the administration destination when takeIf yields null, so
    // non-administrators get two tabs.
    val destinations = listOfNotNull(
        ServiceDestination("overview", tr("Обзор", "Overview"), "service-nav-overview", Icons.Outlined.Home),
        ServiceDestination("account", tr("Аккаунт", "Account"), "service-nav-account", Icons.Outlined.AccountCircle),
        ServiceDestination("admin", tr("Управление", "Administration"), "service-nav-admin", Icons.Outlined.AdminPanelSettings).takeIf { admin },
    )
    var current by tab
    // A saved tab that is not offered, such as admin for a non-administrator, shows the overview.
    // The stored value stays unchanged.
    val shown = destinations.firstOrNull { it.key == current }?.key ?: "overview"
    var selectedId by rememberSaveable { mutableStateOf<String?>(null) }
    // The sign-out and approve dialogs use plain remember, so they close on configuration changes.
    // The approve dialog also closes whenever the requests list changes, because it is keyed on
    // state.requests.
    var signOut by remember { mutableStateOf(false) }
    var approving by remember(state.requests) { mutableStateOf<ServiceAccount?>(null) }
    val nodeSelection = remember { mutableStateOf<NodeStatusSelection?>(null) }
    val selection = nodeSelection.value
    // A selection stays valid only while a node with that id still has the revision it was picked
    // at. Any change to the node, or its removal, invalidates it.
    val selectionValid = selection != null && state.adminNodes.any { it.node.id == selection.nodeId && it.node.revision == selection.expectedRevision }
    // Reruns whenever the selection or its validity changes, handing both and the holder to
    // adminNodesSelectionClear.
    LaunchedEffect(selection, selectionValid) { adminNodesSelectionClear(selection, selectionValid, nodeSelection) }
    // One monitor per probe; only the overview's approved catalog is watched.
    val probe = LocalServerLatencyProbe.current
    // A new monitor is built only when the probe changes. With no probe the monitor is null, and
    // the latency badges and explanation draw nothing.
    val monitor = remember(probe) { probe?.let { ServerLatencyMonitor(it) } }
    val approved = account?.status == "approved"
    val endpoints = state.nodes.map { it.endpoint }
    // The effect exists only on an approved overview. Switching tabs or losing approval removes it
    // and cancels its coroutine. A changed endpoint list restarts it with the new list.
    if (shown == "overview" && approved) LaunchedEffect(monitor, endpoints) { monitor?.watch(endpoints) }
    // The list lambda is shared by the television and phone layouts and provides the monitor to
    // every item inside it.
    val list: @Composable (Modifier) -> Unit = { modifier ->
        CompositionLocalProvider(LocalServerLatencyMonitor provides monitor) {
            LazyColumn(
                modifier.widthIn(max = 900.dp),
                contentPadding = PaddingValues(horizontal = if (television) 48.dp else 20.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Wordmark(television)
                        Spacer(Modifier.weight(1f))
                        // Refresh is disabled during any busy work or a catalog refresh, and the
                        // progress bar below shows for either one.
                        IconButton({ onAction(ServiceAction.Refresh) }, Modifier.testTag("service-refresh"), !state.busy && !state.catalogRefreshing, content = Labels.refreshDataIcon)
                    }
                    if (state.busy || state.catalogRefreshing) LinearProgressIndicator(Modifier.fillMaxWidth())
                    ErrorLines(state)
                }
                when (shown) {
                    "account" -> accountItems(state, television, onAction, openSplit, openNotice) { signOut = true }
                    "admin" -> adminItems(state, television, onAction, { approving = it }) { nodeSelection.value = it }
                    else -> overviewItems(state, television, onAction, admin, selectedId, { selectedId = it }) { current = it }
                }
            }
        }
    }
    // Television puts a navigation rail beside the list. Phones put a bottom bar under it.
    // weight(1f) lets the list take whatever space the navigation leaves.
    if (television) Row(Modifier.fillMaxSize()) {
        NavigationRail {
            destinations.forEach { destination ->
                NavigationRailItem(shown == destination.key, { current = destination.key }, { Icon(destination.icon, null) },
                    Modifier.testTag(destination.tag), label = { Text(destination.label) })
            }
        }
        list(Modifier.weight(1f).fillMaxSize())
    } else Column(Modifier.fillMaxSize()) {
        list(Modifier.weight(1f).fillMaxWidth())
        NavigationBar {
            destinations.forEach { destination ->
                NavigationBarItem(shown == destination.key, { current = destination.key }, { Icon(destination.icon, null) },
                    Modifier.testTag(destination.tag), label = { Text(destination.label) })
            }
        }
    }
    // Confirming closes the dialog first and then sends Logout. Dismissing only closes it.
    if (signOut) AlertDialog(
        onDismissRequest = { signOut = false },
        confirmButton = { TextButton({ signOut = false; onAction(ServiceAction.Logout) }, Modifier.testTag("service-sign-out-confirm"), content = Labels.signOutButtonLabel) },
        dismissButton = { TextButton({ signOut = false }, content = Labels.stayButtonLabel) },
        title = Labels.signOutQuestion,
        text = Labels.savedSessionNotice,
    )
    // The dialog's close callback clears approving, which is also how a confirmed approval hides
    // it.
    approving?.let { request -> ApproveDialog(request, onAction) { approving = null } }
    // first cannot fail here: selectionValid already proved that a node with this id exists in
    // adminNodes.
    selection?.takeIf { selectionValid }?.let { chosen ->
        val node = state.adminNodes.first { it.node.id == chosen.nodeId }.node
        AlertDialog(
            onDismissRequest = { nodeSelection.value = null },
            confirmButton = {
                TextButton({
                    // The selection is cleared before the action is sent, and the revision
                    // captured when the choice was made goes with the request.
                    nodeSelection.value = null
                    onAction(ServiceAction.SetNodeStatus(chosen.nodeId, chosen.status, chosen.expectedRevision))
                }, Modifier.testTag("node-status-confirm"), !state.busy, content = Labels.confirmLabel)
            },
            dismissButton = { TextButton({ nodeSelection.value = null }, content = Labels.cancelNodeChangeLabel) },
            title = Labels.confirmNodeChangeLabel,
            text = { Text("${node.name} · ${node.endpoint}: ${nodeStatusLabel(node.status)} → ${nodeStatusLabel(chosen.status)}") },
        )
    }
}

@Composable
private fun vpnStatus(state: ServiceUiState): String = when (state.vpn.phase) {
    // While a connection is being prepared, a disconnected VPN already reads as connecting.
    VpnPhase.Disconnected -> if (state.preparingConnection) tr("Подключение…", "Connecting…") else tr("VPN выключен", "VPN is off")
    VpnPhase.AwaitingPermission, VpnPhase.Connecting, VpnPhase.Checking -> tr("Подключение…", "Connecting…")
    // When a profile name exists it is appended after a middle dot; otherwise nothing is added.
    VpnPhase.Connected -> tr("Подключено", "Connected") + state.vpn.profileName?.let { " · $it" }.orEmpty()
    VpnPhase.Recovering -> tr("Восстанавливаем соединение…", "Restoring the connection…")
    VpnPhase.Stopping -> tr("Отключение…", "Disconnecting…")
    VpnPhase.Error -> messageFor(state.vpn.code ?: "")
}

@Composable
private fun nodeStatusLabel(status: String): String = when (status) {
    "draft" -> tr("Черновик", "Draft")
    "published" -> tr("Опубликован", "Published")
    "withdrawn" -> tr("Отозван", "Withdrawn")
    "retired" -> tr("Выведен из эксплуатации", "Retired")
    else -> status
}

private fun LazyListScope.overviewItems(
    state: ServiceUiState,
    television: Boolean,
    onAction: (ServiceAction) -> Unit,
    admin: Boolean,
    selectedId: String?,
    select: (String) -> Unit,
    open: (String) -> Unit,
) {
    val status = state.account?.status
    item {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(vpnStatus(state), style = MaterialTheme.typography.titleLarge, modifier = Modifier.testTag("service-vpn-status"))
            // Connect shows only when the VPN is disconnected or in error and nothing is being
            // prepared. Otherwise Disconnect shows, disabled while stopping.
            val idle = state.vpn.phase in setOf(VpnPhase.Disconnected, VpnPhase.Error) && !state.preparingConnection
            if (idle) {
                // Enabled only for an approved account whose selected id matches a node in the
                // current catalog, so a stale selection cannot connect.
                Button({ selectedId?.let { onAction(ServiceAction.Connect(it)) } },
                    Modifier.fillMaxWidth().heightIn(min = if (television) 64.dp else 48.dp).testTag("service-connect"),
                    !state.busy && status == "approved" && state.nodes.any { it.id == selectedId }) { Text(tr("Подключить", "Connect")) }
            } else ServiceButton({ onAction(ServiceAction.Disconnect) }, "service-disconnect", television, state.vpn.phase != VpnPhase.Stopping) { Text(tr("Отключить VPN", "Disconnect VPN")) }
            // These admin shortcuts switch the tab through open instead of sending an action.
            // Continue setup reopens the wizard.
            if (admin && state.requests.isNotEmpty()) ServiceButton({ open("admin") }, "service-review-requests", television, content = Labels.reviewRequestsLabel)
            if (admin && state.adminNodes.any { it.node.status == "draft" }) ServiceButton({ open("admin") }, "service-review-servers", television, content = Labels.reviewServersLabel)
            if (admin && state.managedPending != null) ServiceButton({ onAction(ServiceAction.OpenManagedNode) }, "service-continue-setup", television, !state.busy, Labels.continueServerSetupLabel)
            when (status) {
                "pending" -> ServiceButton({ onAction(ServiceAction.Refresh) }, "service-refresh-status", television, !state.busy, Labels.refreshStatusLabel)
                "rejected", "revoked" -> Labels.accessDeniedContent()
            }
        }
    }
    item(content = Labels.serversTitle)
    // The catalog depends on account status. Only approved accounts see servers; pending, rejected
    // and revoked accounts get an explanation. A missing account or an unknown status asks for a
    // refresh.
    when (status) {
        "approved" -> if (state.nodes.isEmpty()) item(content = Labels.noServersText) else {
            item(content = Labels.serverLatencyExplanation)
            // Rows are keyed and typed through helpers over the node list, and each row reports
            // taps through select so Connect knows the chosen node.
            items(state.nodes.size, UserServersItemKey({ it.id }, state.nodes), UserServersItemContentType({ "server" }, state.nodes)) { index ->
                UserServersItem(state.nodes, index, television, select, selectedId)
            }
        }
        "pending" -> item(content = Labels.catalogAfterApprovalText)
        "rejected", "revoked" -> item(content = Labels.catalogClosedText)
        else -> item(content = Labels.refreshAccountStatusText)
    }
}

private fun LazyListScope.accountItems(
    state: ServiceUiState,
    television: Boolean,
    onAction: (ServiceAction) -> Unit,
    openSplit: () -> Unit,
    openNotice: () -> Unit,
    signOut: () -> Unit,
) {
    // Without an account, the account tab adds no items beyond the header.
    val account = state.account ?: return
    val approved = account.status == "approved"
    item {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(account.email, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            Text(account.managementAccountSummary(), color = MaterialTheme.colorScheme.onSurfaceVariant)
            ServiceButton({ onAction(ServiceAction.OpenDevices) }, "service-devices", television, !state.busy, ServiceTvPairingScreenLabels.manageDevicesLabel)
            // Pairing a TV is offered only on phones, and only for approved accounts.
            if (!television && approved) ServiceButton({ onAction(ServiceAction.OpenPhonePairing) }, "service-phone-pairing", television, !state.busy) { Text(tr("Подключить TV", "Connect TV")) }
            ServiceButton({ onAction(ServiceAction.OpenPromotions) }, "service-promotions", television, !state.busy) { Text(tr("Промокоды", "Promotions")) }
            ServiceButton({ onAction(ServiceAction.OpenVLook) }, "service-vlook", television, !state.busy, VLookScreenLabels.linkVLookLabel)
            ServiceButton(openSplit, "service-split-tunnel", television) { Text(tr("Раздельное туннелирование", "Split tunnelling")) }
            ServiceButton({ onAction(ServiceAction.SelfHost) }, "service-self-host", television, content = Labels.openServersAndVpsLabel)
            DataNoticeButton(openNotice)
            HorizontalDivider()
            WelbeRiaUpdateSection(BuildConfig.CONTROL_BASE_URL, Modifier.fillMaxWidth())
            HorizontalDivider()
            ServiceButton(signOut, "service-sign-out", television, !state.busy, Labels.signOutEllipsisButtonLabel)
        }
    }
}

private fun LazyListScope.adminItems(
    state: ServiceUiState,
    television: Boolean,
    onAction: (ServiceAction) -> Unit,
    review: (ServiceAccount) -> Unit,
    choose: (NodeStatusSelection) -> Unit,
) {
    item {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            ServiceButton({ onAction(ServiceAction.OpenUsers) }, "service-users", television, !state.busy, Labels.manageUsersLabel)
            ServiceButton({ onAction(ServiceAction.OpenAudit) }, "service-audit", television, !state.busy, Labels.activityLogLabel)
            Text(tr("Заявки: ${state.requests.size}", "Requests: ${state.requests.size}"), style = MaterialTheme.typography.titleMedium)
        }
    }
    // Keys built from the request id keep each row's state attached to its request when the list
    // changes.
    items(state.requests.size, { "request-${state.requests[it].id}" }) { index ->
        val request = state.requests[index]
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(request.email, Modifier.weight(1f))
            TextButton({ review(request) }, Modifier.heightIn(min = 48.dp).testTag("request-review-${request.id}"), !state.busy, content = Labels.reviewLabel)
        }
    }
    item(content = Labels.serversTitle)
    item {
        // The same button continues an unfinished node when one is saved and otherwise starts a
        // new one. Both cases send OpenManagedNode.
        ServiceButton({ onAction(ServiceAction.OpenManagedNode) }, "service-managed-node", television, !state.busy,
            if (state.managedPending != null) Labels.continueServerSetupLabel else ({ Text(tr("Добавить сервер", "Add server")) }))
    }
    if (state.adminNodes.isEmpty()) item { Column { Labels.catalogEmptyContent() } }
    // sortedWith is stable, so nodes that share a status keep their incoming order.
    val nodes = state.adminNodes.sortedWith(compareBy(NodeStatusComparator()) { it.node.status })
    items(nodes.size, { "node-${nodes[it].node.id}" }) { index ->
        val entry = nodes[index]
        val node = entry.node
        // The selection captures the node's revision as rendered. The confirm dialog then checks
        // it against the current list.
        fun pick(status: String) = choose(NodeStatusSelection(node.id, status, node.revision))
        Column(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("${node.country.userCountryLabel()} · ${node.name}", style = MaterialTheme.typography.titleMedium)
            Text("${node.endpoint} · ${nodeStatusLabel(node.status)}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            val enabled = !state.busy && node.status != "retired"
            // Actions follow status. Drafts and withdrawn nodes can be published if canPublish
            // allows, published nodes can be withdrawn, and anything not retired can change
            // country or be retired. Retired nodes get no buttons.
            if (node.status != "retired") ServiceButton({ onAction(ServiceAction.OpenNodeCountry(node.id)) }, "node-country-${node.id}", television, enabled, Labels.changeCountryLabel)
            if (entry.canPublish && node.status in setOf("draft", "withdrawn")) ServiceButton({ pick("published") }, "node-publish-${node.id}", television, enabled, Labels.publishLabel)
            if (node.status == "published") ServiceButton({ pick("withdrawn") }, "node-withdraw-${node.id}", television, enabled, Labels.withdrawLabel)
            if (node.status != "retired") ServiceButton({ pick("retired") }, "node-retire-${node.id}", television, enabled, Labels.retireLabel)
            HorizontalDivider()
        }
    }
}

// Approves a pending account with a device limit and a term, as the user management dialog offers.
@Composable
private fun ApproveDialog(request: ServiceAccount, onAction: (ServiceAction) -> Unit, close: () -> Unit) {
    // The dialog starts at one device and term index 1, which is 30 days.
    var devices by remember { mutableIntStateOf(1) }
    var term by remember { mutableIntStateOf(1) }
    // Term indices map to days; the last entry is 0 and pairs with the Lifetime label.
    val days = listOf(14, 30, 90, 180, 0)
    val terms = listOf(tr("14 дней", "14 days"), tr("30 дней", "30 days"), tr("90 дней", "90 days"), tr("180 дней", "180 days"), tr("Бессрочно", "Lifetime"))
    AlertDialog(
        onDismissRequest = close,
        confirmButton = {
            TextButton({ close(); onAction(ServiceAction.Approve(request.id, devices, days[term], days[term] == 0)) },
                Modifier.testTag("request-approve-confirm"), content = Labels.approveLabel)
        },
        dismissButton = { TextButton(close, content = Labels.cancelApprovalLabel) },
        title = Labels.approveAccessLabel,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(request.email)
                ChoiceMenu(terms[term], terms, term) { term = it }
                // The menu lists 1 to 5 and works with zero-based indices, so the current value is
                // devices minus 1. Choosing index 2 sets devices to 3.
                ChoiceMenu(tr("Устройств: $devices", "Devices: $devices"), (1..5).map { it.toString() }, devices - 1) { devices = it + 1 }
            }
        },
    )
}
