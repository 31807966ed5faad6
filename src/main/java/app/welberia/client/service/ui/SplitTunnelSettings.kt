/*
 * Builds the screen for choosing which apps bypass the VPN, plus two helpers it relies on.
 * SplitTunnelSettings loads the saved exclusion set from SplitTunnelStore and the discovered apps
 * from SplitTunnelApps, then keeps an editable draft beside the last saved set until the user
 * saves. splitTunnelEditable decides whether editing, saving and resetting are allowed.
 * splitTunnelRows turns the discovered apps, saved set, draft and search text into the visible
 * rows. On television, D-pad and IME actions move focus from the search field into the rows by
 * scrolling the list and requesting focus on a per-package FocusRequester.
 */
package app.welberia.client.service.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.welberia.client.service.ServiceUiState
import app.welberia.client.vpn.SplitTunnelApp
import app.welberia.client.vpn.SplitTunnelApps
import app.welberia.client.vpn.SplitTunnelException
import app.welberia.client.vpn.SplitTunnelStore
import app.welberia.client.vpn.VpnPhase
import app.welberia.client.vpn.VpnRuntime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Editing is allowed only when no connection is being prepared, no runtime service exists, and the
 * phase is Disconnected or Error. For example, phase Error with both flags false gives true, while
 * any other phase gives false whatever the flags.
 */
internal fun splitTunnelEditable(
    phase: VpnPhase,
    preparing: Boolean,
    serviceRunning: Boolean,
): Boolean {
    return !preparing && !serviceRunning && phase in setOf(
        VpnPhase.Disconnected,
        VpnPhase.Error,
    )
}

/**
 * Returns placeholder rows first, sorted by package name, then the discovered apps in discovery
 * order, keeping only rows whose label or package name contains the search text, ignoring case.
 */
internal fun splitTunnelRows(
    apps: List<SplitTunnelApp>,
    saved: Set<String>,
    selected: Set<String>,
    search: String,
): List<SplitTunnelApp> {
    // Membership set used to find saved or selected packages that have no discovered entry.
    val discoveredPackages = apps.map(SplitTunnelApp::packageName).toSet()
    // Saved or selected packages that discovery did not return are still listed by package name.
    val placeholders = (saved + selected)
        .filter { packageName -> packageName !in discoveredPackages }
        .sorted()
        .map { packageName ->
            SplitTunnelApp(packageName, packageName)
        }
    // Because String.contains("") is true, an empty search keeps every row. Worked example: saved
    // {"b.x"}, selected {"a.y"}, apps [com.a] gives a.y, b.x, com.a. A package that is both saved
    // and selected appears once because the two sets are joined as a set.
    return (placeholders + apps)
        .filter { app ->
            app.label.contains(search, ignoreCase = true) ||
                app.packageName.contains(search, ignoreCase = true)
        }
}

/**
 * When testApps is given, the list is shown as loaded straight away and the store is never loaded
 * from or discovered against. onDisconnect is offered while editing is blocked, and onBack is
 * bound to the back button.
 */
@OptIn(ExperimentalComposeUiApi::class, ExperimentalFoundationApi::class)
@Composable
fun SplitTunnelSettings(
    state: ServiceUiState,
    television: Boolean,
    testApps: List<SplitTunnelApp>? = null,
    onDisconnect: () -> Unit = {},
    onBack: () -> Unit,
) {
    val context = LocalContext.current.applicationContext
    // The store is remembered per application context, so recompositions reuse one instance.
    val store = remember(context) { SplitTunnelStore(context) }
    val scope = rememberCoroutineScope()
    // With testApps present, installed is prefilled, and loading starts false while ready starts
    // true. Otherwise the list stays hidden until the load effect succeeds.
    var installed by remember { mutableStateOf(testApps.orEmpty()) }
    // saved is the last set known to be persisted, and draft is the user's pending edit. The save
    // button compares the two.
    var saved by remember { mutableStateOf(emptySet<String>()) }
    var draft by remember { mutableStateOf(emptySet<String>()) }
    var query by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(testApps == null) }
    var ready by remember { mutableStateOf(testApps != null) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var status by remember { mutableStateOf<String?>(null) }
    // Incrementing this counter restarts the load effect. Retry and a successful reset both use
    // it.
    var reload by remember { mutableIntStateOf(0) }
    // Set only when loading fails with the split_invalid_policy code; it makes the reset button
    // appear.
    var corruptPolicy by remember { mutableStateOf(false) }
    var confirmReset by remember { mutableStateOf(false) }
    val runtimeActive = VpnRuntime.service != null
    // Recomputed on every composition and used to enable or disable every editing control.
    val editable = splitTunnelEditable(state.vpn.phase, state.preparingConnection, runtimeActive)

    // Runs on first composition and again on each change of reload, cancelling any run still in
    // progress.
    LaunchedEffect(reload) {
        if (testApps != null) return@LaunchedEffect
        loading = true
        ready = false
        error = null
        corruptPolicy = false
        // saved, draft and installed are assigned only after both the load and the discovery
        // succeed. ready therefore never becomes true with half-loaded data.
        try {
            val savedState = store.load()
            val discovered = SplitTunnelApps.discover(context)
            saved = savedState
            draft = savedState
            installed = discovered
            ready = true
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (failure: SplitTunnelException) {
            // Only this code is treated as a corrupt saved list; any other SplitTunnelException
            // gets the general load-failure message.
            corruptPolicy = failure.code == "split_invalid_policy"
            error = if (corruptPolicy) {
                "Сохранённый список повреждён. Его можно сбросить после подтверждения."
            } else {
                "Не удалось загрузить приложения и сохранённый список. Повторите попытку."
            }
        } catch (_: Exception) {
            error = "Не удалось загрузить приложения и сохранённый список. Повторите попытку."
        } finally {
            // Runs on success, failure and cancellation alike, so the progress indicator is always
            // cleared.
            loading = false
        }
    }

    // Recomputed on every composition, so toggling a row, typing a search, or a finished load
    // updates the list directly.
    val rows = splitTunnelRows(
        apps = installed,
        saved = saved,
        selected = draft,
        search = query,
    )
    val listState = rememberLazyListState()
    // Requesters are rebuilt whenever the list of visible package names changes. Every visible
    // row, and focusRow's getValue lookup, therefore finds an entry.
    val rowRequesters = remember(rows.map { app -> app.packageName }) {
        rows.associate { app -> app.packageName to FocusRequester() }
    }
    // Pixel offset passed to scrollToItem so the focused row lands this far below the top of the
    // list.
    val anchorPx = with(LocalDensity.current) {
        (if (television) 180.dp else 140.dp).roundToPx()
    }
    val searchRequester = remember { FocusRequester() }
    val saveRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    val inputMode = LocalInputModeManager.current
    // Does nothing off television, for an index outside the rows, while editing is blocked, or
    // during a save. Otherwise it hides the soft keyboard and switches to keyboard input mode
    // before moving focus.
    fun focusRow(index: Int) {
        if (!television || index !in rows.indices || !editable || saving) return
        val target = rowRequesters.getValue(rows[index].packageName)
        keyboard?.hide()
        inputMode.requestInputMode(InputMode.Keyboard)
        // Example: index 0 scrolls to list item 2, the first app row, placed anchorPx below the
        // top of the viewport.
        scope.launch {
            // The list header and the sticky header precede the first row.
            listState.scrollToItem(index + 2, -anchorPx)
            // Two frames pass after the scroll before focus is requested, giving the scrolled-to
            // row time to be composed with its requester attached.
            withFrameNanos { }
            withFrameNanos { }
            target.requestFocus()
        }
    }
    // Shown only after the reset button on a corrupt-list error is pressed.
    if (confirmReset) {
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            title = { Text("Сбросить сохранённый список?") },
            text = {
                Text(
                    "Повреждённый список будет удалён. VPN вернётся к разделению, пока " +
                        "вы не сохраните новый список приложений.",
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmReset = false
                        saving = true
                        scope.launch {
                            // After a successful reset, reload is bumped to reload the data. The
                            // load effect clears error but not status, so the reset message stays
                            // visible.
                            try {
                                store.resetCorrupt()
                                status = "Сохранённый список сброшен."
                                reload += 1
                            } catch (cancellation: CancellationException) {
                                throw cancellation
                            } catch (_: Exception) {
                                // On failure reload is not bumped, so the screen keeps its
                                // not-ready state with retry and reset still offered.
                                error = "Не удалось сбросить список. Повторите попытку."
                            } finally {
                                saving = false
                            }
                        }
                    },
                    enabled = editable && !saving,
                ) { Text("Сбросить") }
            },
            dismissButton = {
                TextButton(onClick = { confirmReset = false }) { Text("Отмена") }
            },
        )
    }
    // Item order is fixed: the header item is 0, the sticky header is 1, and rows start at 2.
    // focusRow's index + 2 depends on this order.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .widthIn(max = if (television) 900.dp else 720.dp)
            .focusGroup(),
        state = listState,
        contentPadding = PaddingValues(
            horizontal = if (television) 48.dp else 20.dp,
            vertical = if (television) 18.dp else 12.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            TextButton(
                onClick = onBack,
                modifier = Modifier
                    .heightIn(min = if (television) 64.dp else 48.dp)
                    .testTag("split-back"),
            ) { Text("Назад") }
            Text(
                "Раздельное туннелирование",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                "Все приложения используют VPN, кроме выбранных. Список хранится только на этом устройстве.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // While editing is blocked, a disconnect button is offered. It is disabled while the
            // VPN is already stopping.
            if (!editable) {
                Text(
                    "Отключите VPN, чтобы изменить список",
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.testTag("split-vpn-blocked"),
                )
                OutlinedButton(
                    onClick = onDisconnect,
                    enabled = state.vpn.phase != VpnPhase.Stopping,
                    modifier = Modifier
                        .heightIn(min = if (television) 64.dp else 48.dp)
                        .testTag("split-disconnect"),
                ) { Text("Отключить VPN") }
            }
            if (loading) {
                CircularProgressIndicator(Modifier.size(32.dp))
            }
            error?.let { message ->
                Text(
                    message,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.testTag("split-error"),
                )
            }
            status?.let { Text(it, color = MaterialTheme.colorScheme.secondary) }
            // Retry appears only after a finished load that did not succeed. The reset button is
            // added only when that failure was the corrupt-list code.
            if (!loading && !ready) {
                OutlinedButton(
                    onClick = { reload += 1 },
                    modifier = Modifier
                        .heightIn(min = if (television) 64.dp else 48.dp)
                        .testTag("split-retry"),
                ) { Text("Повторить") }
                if (corruptPolicy) {
                    OutlinedButton(
                        onClick = { confirmReset = true },
                        enabled = editable && !saving,
                        modifier = Modifier
                            .heightIn(min = if (television) 64.dp else 48.dp)
                            .testTag("split-reset"),
                    ) { Text("Сбросить повреждённый список") }
                }
            }
        }
        // Search, save and the app rows exist only after a successful load or when testApps was
        // given.
        if (ready) {
            stickyHeader {
                Column(
                    Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.background),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it.take(200) },
                        singleLine = true,
                        label = { Text("Поиск") },
                        enabled = editable && !saving,
                        keyboardOptions = KeyboardOptions(
                            imeAction = ImeAction.Done,
                        ),
                        keyboardActions = KeyboardActions(
                            onDone = { focusRow(0) },
                        ),
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(searchRequester)
                            .onPreviewKeyEvent { event ->
                                if (
                                    event.nativeKeyEvent.action != android.view.KeyEvent.ACTION_DOWN ||
                                    event.nativeKeyEvent.keyCode !=
                                    android.view.KeyEvent.KEYCODE_DPAD_DOWN ||
                                    !television ||
                                    rows.isEmpty() ||
                                    !editable ||
                                    saving
                                ) {
                                    return@onPreviewKeyEvent false
                                }
                                focusRow(0)
                                true
                            }
                            .testTag("split-search"),
                    )
                    // The click re-checks editability with the current VpnRuntime.service, not the
                    // value from the last composition, so a save never starts if the VPN came up
                    // in between.
                    Button(
                        onClick = {
                            if (!splitTunnelEditable(
                                    state.vpn.phase,
                                    state.preparingConnection,
                                    VpnRuntime.service != null,
                                )
                            ) {
                                return@Button
                            }
                            val snapshot = draft.toSet()
                            saving = true
                            error = null
                            status = null
                            scope.launch {
                                try {
                                    store.save(snapshot)
                                    // saved changes only after the store write succeeds. Example:
                                    // saved {a} and draft {a, b} enables the button; after saving,
                                    // both are {a, b} and it disables.
                                    saved = snapshot
                                    status = "Список сохранён."
                                } catch (cancellation: CancellationException) {
                                    throw cancellation
                                } catch (_: Exception) {
                                    error = "Не удалось сохранить список. Повторите попытку."
                                } finally {
                                    saving = false
                                }
                            }
                        },
                        enabled = editable && !saving && draft != saved,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = if (television) 64.dp else 52.dp)
                            .focusRequester(saveRequester)
                            .testTag("split-save"),
                    ) { Text(if (saving) "Сохраняем…" else "Сохранить") }
                }
            }
            // Shown at item index 2 when nothing matches; focusRow has no rows to target then.
            if (rows.isEmpty()) {
                item {
                    Text("Ничего не найдено.")
                }
            }
            // LazyColumn keys must be unique, so each package name may appear only once in rows.
            itemsIndexed(rows, key = { _, app -> app.packageName }) { _, app ->
                val excluded = app.packageName in draft
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Checked means the package is in draft, i.e. excluded from the VPN. Clearing
                    // status removes a stale saved or reset message once the draft differs.
                    Checkbox(
                        checked = excluded,
                        enabled = editable && !saving,
                        onCheckedChange = { checked ->
                            draft = if (checked) draft + app.packageName
                            else draft - app.packageName
                            status = null
                        },
                        modifier = Modifier.testTag("split-checkbox-${app.packageName}"),
                    )
                    Column(Modifier.weight(1f)) {
                        Text(
                            app.label,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The package name is ellipsized, so it stays on one line.
                        Text(
                            app.packageName,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // Toggles the same draft membership as the checkbox and carries the row's
                    // focus requester, so focusRow lands here.
                    TextButton(
                        enabled = editable && !saving,
                        onClick = {
                            draft = if (excluded) draft - app.packageName
                            else draft + app.packageName
                            status = null
                        },
                        modifier = Modifier
                            .heightIn(min = if (television) 64.dp else 48.dp)
                            .focusRequester(rowRequesters.getValue(app.packageName))
                            .testTag("split-row-${app.packageName}"),
                    ) { Text(if (excluded) "Исключено" else "Через VPN") }
                }
            }
        }
    }
}
