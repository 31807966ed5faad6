/*
 * Hosts the app's Compose UI and stands between it and Android's permission and document prompts.
 * Service screen actions go to ServiceViewModel, and client actions go to ClientViewModel through
 * handleAction. Some actions need a system dialog first: VPN consent, camera, notifications or
 * picking a profile file. Each launcher is registered as a property, so its callback exists before
 * the activity starts. The id or ticket of the pending request is held in a field until the
 * matching result arrives. Lifecycle callbacks tell the service model when the screen enters the
 * foreground or background, and onStop cancels any running import.
 */
package app.welberia.client

import android.Manifest
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.welberia.client.service.ServiceAction
import app.welberia.client.service.ServicePhase
import app.welberia.client.service.ServiceUiState
import app.welberia.client.service.ServiceViewModel
import app.welberia.client.service.api.ServiceAccount
import app.welberia.client.service.api.ServiceAdminNode
import app.welberia.client.service.api.ServiceNode
import app.welberia.client.service.latency.IcmpServerLatencyProbe
import app.welberia.client.service.ui.LocalServerLatencyProbe
import app.welberia.client.service.ui.ServiceScreen
import app.welberia.client.ui.ClientUiState
import app.welberia.client.ui.Screen
import app.welberia.client.ui.UiAction
import app.welberia.client.ui.WelbeRiaApp
import app.welberia.client.ui.WelbeRiaTheme
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Suppress("SyntheticAccessor")
class MainActivity : ComponentActivity() {
    /**
     * Internal rather than private, so code in the same module can reach it. Both view models come
     * from viewModels(), which scopes them to this activity's ViewModelStore so they survive
     * configuration changes.
     */
    internal val model: ClientViewModel by viewModels()
    private val serviceModel: ServiceViewModel by viewModels()
    /**
     * Created on first use and handed to the composition through LocalServerLatencyProbe. It is
     * built from applicationContext rather than the activity.
     */
    private val latencyProbe by lazy { IcmpServerLatencyProbe(applicationContext) }
    /**
     * Last value chosen by SystemBars, kept so applySystemBars can reapply it from
     * onWindowFocusChanged outside composition.
     */
    private var lightSystemBars = false
    /**
     * Profile id waiting for the VPN consent result from vpnPermission. It is null when no
     * client-side request is pending.
     */
    private var requestedProfile: String? = null
    /**
     * Compose state. While it is true, onStart skips serviceModel.foreground(); only the back
     * paths in ClientContent reset it.
     */
    private var selfHost by mutableStateOf(false)
    /**
     * Ticket from serviceModel.requestConnection waiting for VPN consent. It is saved in
     * onSaveInstanceState and restored in onCreate, so a recreated activity can still answer the
     * request. onStop reports whether one is outstanding.
     */
    private var servicePermissionTicket: String? = null

    /**
     * Receives the result of the system VPN consent screen for a service connection.
     */
    private val serviceVpnPermission =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val ticket = servicePermissionTicket
            // Cleared before forwarding, so a repeated result cannot answer the same ticket twice.
            servicePermissionTicket = null
            if (ticket != null) {
                // Consent counts only when the user accepted and the activity is at least STARTED.
                // Accepting while the activity is stopped is reported as a refusal.
                serviceModel.permissionResult(
                    ticket,
                    result.resultCode == Activity.RESULT_OK && lifecycle.currentState.isAtLeast(
                        Lifecycle.State.STARTED,
                    ),
                )
            }
            // Posted so the request runs after this callback returns, when the RESUMED check in
            // requestNotificationPermission can pass.
            if (result.resultCode == Activity.RESULT_OK) {
                window.decorView.post { requestNotificationPermission() }
            }
        }
    /**
     * Starts from the real permission state in onCreate and is updated by cameraPermission, so the
     * UI recomposes when access is granted.
     */
    private var cameraGranted by mutableStateOf(false)
    private val cameraPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            cameraGranted = granted
            // A denial only produces a message; no retry is launched from here.
            if (!granted) {
                model.report(
                    "Разрешите камеру для сканирования QR-кода TV.",
                )
            }
        }

    /**
     * Receives the VPN consent result for a client profile connection started by handleAction.
     */
    private val vpnPermission =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val id = requestedProfile
            requestedProfile = null
            // requestedProfile is not saved with the instance state. If no id is held, the result
            // is dropped and no notification prompt follows.
            if (id != null) {
                model.permissionResult(
                    id,
                    result.resultCode == Activity.RESULT_OK,
                )
                if (result.resultCode == Activity.RESULT_OK) {
                    window.decorView.post { requestNotificationPermission() }
                }
            }
        }
    /**
     * The answer is not read; the app carries on whether or not notifications are allowed.
     */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }
    /**
     * The profile read in progress, kept so a new pick or onStop can cancel it.
     */
    private var importJob: Job? = null
    /**
     * Reads the picked document fully into memory on the IO dispatcher and passes the bytes to
     * model.importProfile.
     */
    private val importDocument =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) {
                // A new pick cancels a read still in progress, so only one import reaches the
                // model.
                importJob?.cancel()
                importJob =
                    lifecycleScope.launch {
                        try {
                            // If the resolver returns no stream, it becomes the "unreadable"
                            // exception and is reported like any other read failure.
                            val bytes =
                                withContext(Dispatchers.IO) {
                                    contentResolver
                                        .openInputStream(uri)
                                        ?.use { input ->
                                            val output = ByteArrayOutputStream()
                                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                                            try {
                                                while (true) {
                                                    val read = input.read(buffer)
                                                    if (read < 0) break
                                                    // Профиль ограничен 64 КБ.
                                                    if (output.size() + read > 65536) {
                                                        // The limit is checked before each write, so at most
                                                        // 65536 bytes are accepted. With the 8192-byte
                                                        // buffer, eight full reads fill exactly 65536 bytes.
                                                        // Any further data makes 65536 plus read exceed the
                                                        // limit and throws, while end of stream returns the
                                                        // 65536 bytes.
                                                        throw IllegalArgumentException("oversize")
                                                    }
                                                    output.write(buffer, 0, read)
                                                }
                                                output.toByteArray()
                                            } finally {
                                                // Wipes the read buffer on success and failure
                                                // alike, so profile content does not stay in it.
                                                buffer.fill(0)
                                            }
                                        } ?: throw IllegalArgumentException("unreadable")
                                }
                            // Stops here if the job was cancelled while the read ran on the IO
                            // thread, for example by onStop or a newer pick.
                            ensureActive()
                            // If the activity has dropped below STARTED, the bytes are zeroed and
                            // discarded instead of imported.
                            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                                model.importProfile(bytes)
                            } else {
                                bytes.fill(0)
                            }
                        } catch (_: CancellationException) {
                            // Отменённый импорт завершается без сообщения.
                        } catch (_: Exception) {
                            // Any read error, including the oversize and unreadable cases, ends in
                            // the same user message. Cancellation is caught first, so it stays
                            // silent.
                            model.report(
                                "Не удалось прочитать профиль. Выберите файл .welberia размером до 64 КБ.",
                            )
                        }
                    }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores a VPN consent ticket that was pending when the activity was destroyed, so
        // serviceVpnPermission can still pair its result with it.
        servicePermissionTicket =
            savedInstanceState?.getString("service_permission_ticket")
        cameraGranted =
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        // Lets content draw behind the status and navigation bars; SystemBars then sets only the
        // bar icon colors.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // TV detection comes from the UI mode type, not the screen size, and is passed down to
        // ServiceScreen.
        val isTelevision =
            (getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        setContent {
            // Makes latencyProbe available to every composable inside ServiceScreen through
            // LocalServerLatencyProbe.
            CompositionLocalProvider(LocalServerLatencyProbe provides latencyProbe) {
                // collectAsStateWithLifecycle collects only while the activity is started, so
                // state updates pause when it stops.
                val serviceState by serviceModel.state.collectAsStateWithLifecycle()
                // The client model is collected only where the preview or the self-host face shows it.
                if (intent.getBooleanExtra("previewService", false)) {
                    ThemedClientApp(model.state.collectAsStateWithLifecycle().value, isTelevision, Screen.Home)
                } else if (selfHost) {
                    val clientState by model.state.collectAsStateWithLifecycle()
                    WelbeRiaTheme(clientState.theme) { ClientContent(isTelevision, clientState) }
                } else WelbeRiaTheme("system") {
                    SystemBars()
                    ServiceScreen(
                        serviceState,
                        isTelevision,
                        { action: ServiceAction ->
                            if (action is ServiceAction.Connect) {
                                // Connect goes through requestConnection, which returns a ticket
                                // or null. On null, nothing further happens.
                                serviceModel.requestConnection(action.nodeId)?.let { ticket ->
                                    val permissionIntent = VpnService.prepare(this)
                                    // VpnService.prepare returns null when this app already holds
                                    // VPN consent, so the ticket is granted at once with no
                                    // dialog.
                                    if (permissionIntent == null) {
                                        serviceModel.permissionResult(ticket, true)
                                    } else {
                                        servicePermissionTicket = ticket
                                        serviceVpnPermission.launch(permissionIntent)
                                    }
                                }
                            } else {
                                if (action == ServiceAction.SelfHost) selfHost = true
                                serviceModel.handle(action)
                            }
                        },
                    )
                }
            }
        }
    }

    /**
     * Applies the theme named in ClientUiState, then shows one of two screens. One is
     * ServiceScreen with a state built only from intent extras; the other is the regular WelbeRiaApp.
     * Both get a no-op action handler, so nothing shown here changes any model.
     */
    @Composable
    private fun ThemedClientApp(
        state: ClientUiState,
        isTelevision: Boolean,
        currentScreen: Screen,
    ) {
        WelbeRiaTheme(state.theme) {
            SystemBars()
            // previewServiceState picks the data and defaults to "SignedOut", which gives the
            // SignedOut phase with no account; any other value gives the Account phase. "Pending"
            // marks the account pending. "Admin", "Nodes" and "Pending" add two pending accounts
            // and two admin nodes, and "Catalog" adds one node. For example, "Nodes" yields an
            // approved account, two pending accounts, two admin nodes and an empty node list.
            if (intent.getBooleanExtra("previewService", false)) {
                val previewState = intent.getStringExtra("previewServiceState") ?: "SignedOut"
                val account =
                    ServiceAccount(
                        "preview-account",
                        "user@example.invalid",
                        false,
                        if (previewState == "Pending") "pending" else "approved",
                        1,
                        null,
                    )
                val phase =
                    if (previewState == "SignedOut") ServicePhase.SignedOut else ServicePhase.Account
                val previewAccount = if (previewState == "SignedOut") null else account
                val pendingAccounts =
                    if (previewState in setOf("Admin", "Nodes", "Pending")) {
                        listOf(
                            account.copy("preview-request", "alex@example.invalid", false, "pending", 0),
                            account.copy("preview-request-2", "maria@example.invalid", false, "pending", 0),
                        )
                    } else {
                        emptyList()
                    }
                val adminNodes =
                    if (previewState in setOf("Admin", "Nodes", "Pending")) {
                        listOf(
                            ServiceAdminNode(
                                ServiceNode(
                                    "preview-ready",
                                    "BE",
                                    "Бельгия",
                                    "203.0.113.10:52077",
                                    "",
                                    "draft",
                                    1L,
                                    false,
                                    Instant.now(),
                                ),
                                1L,
                                true,
                            ),
                            ServiceAdminNode(
                                ServiceNode(
                                    "preview-live",
                                    "DE",
                                    "Германия",
                                    "198.51.100.10:52077",
                                    "",
                                    "published",
                                    3L,
                                    true,
                                    Instant.now(),
                                ),
                                3L,
                                false,
                            ),
                        )
                    } else {
                        emptyList()
                    }
                val catalog =
                    if (previewState == "Catalog") {
                        listOf(
                            ServiceNode(
                                "preview-node",
                                "BE",
                                "Бельгия",
                                "203.0.113.10:52077",
                                "",
                                "published",
                                1L,
                                true,
                                null,
                            ),
                        )
                    } else {
                        emptyList()
                    }
                val previewServiceState =
                    ServiceUiState(
                        phase = phase,
                        account = previewAccount,
                        nodes = catalog,
                        adminNodes = adminNodes,
                        requests = pendingAccounts,
                        administrator = BuildConfig.IS_ADMIN_APP,
                    )
                // The fourth argument selects the section from the previewSection extra, which
                // defaults to "overview".
                ServiceScreen(
                    previewServiceState,
                    isTelevision,
                    { },
                    intent.getStringExtra("previewSection") ?: "overview",
                )
            } else {
                WelbeRiaApp(state, isTelevision, currentScreen, { })
            }
        }
    }

    /**
     * Shows the Servers screen of WelbeRiaApp wired to handleAction and the current camera grant. The
     * system back gesture and the last lambda passed to WelbeRiaApp do the same three steps: clear
     * selfHost, cancel sensitive client work and move the service model to the foreground.
     */
    @Composable
    private fun ClientContent(
        isTelevision: Boolean,
        state: ClientUiState,
    ) {
        SystemBars()
        BackHandler {
            selfHost = false
            model.cancelSensitive()
            serviceModel.foreground()
        }
        WelbeRiaApp(
            state,
            isTelevision,
            Screen.Servers,
            ::handleAction,
            cameraGranted,
            {
                selfHost = false
                model.cancelSensitive()
                serviceModel.foreground()
            },
        )
    }

    @Composable
    private fun SystemBars() {
        // A background whose red channel is above 0.5 counts as light. For example, red 0.98
        // selects dark bar icons, while red 0.07 selects light ones.
        val light = MaterialTheme.colorScheme.background.red > 0.5f
        // Панели применяются сразу и ещё раз после раскладки окна.
        DisposableEffect(light) {
            // Keyed on light, so the effect reruns only when the theme's brightness flips. It
            // applies the bars now and again in a posted Runnable after layout; onDispose removes
            // that Runnable if it has not run yet.
            lightSystemBars = light
            applySystemBars()
            val applyAfterLayout = Runnable { applySystemBars() }
            window.decorView.post(applyAfterLayout)
            onDispose { window.decorView.removeCallbacks(applyAfterLayout) }
        }
    }

    /**
     * Reads the stored flag rather than the theme, so it works outside composition.
     */
    private fun applySystemBars() {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.isAppearanceLightStatusBars = lightSystemBars
        controller.isAppearanceLightNavigationBars = lightSystemBars
        // On API 29 and above this stops the system from adding its own contrast scrim behind the
        // navigation bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
    }

    /**
     * Reapplies the last chosen bar appearance each time the window gains focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) applySystemBars()
    }

    /**
     * Asks only on Android 13 and above, only while the activity is resumed, and only if
     * permission is not yet granted. Otherwise it does nothing, so extra calls have no effect.
     */
    private fun requestNotificationPermission() {
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Routes client actions. Each branch returns, and an action that matches none throws
     * NoWhenBranchMatchedException.
     */
    internal fun handleAction(action: UiAction) {
        if (action is UiAction.Select) return model.select(action.id)
        if (action == UiAction.Connect) {
            // If consent is already held, connectReady runs at once. Otherwise permissionRequest
            // supplies the profile id to remember, and a null id means the dialog is not shown.
            val permissionIntent = VpnService.prepare(this)
            if (permissionIntent == null) {
                model.connectReady()
                window.decorView.post { requestNotificationPermission() }
            } else {
                val id = model.permissionRequest()
                if (id != null) {
                    requestedProfile = id
                    vpnPermission.launch(permissionIntent)
                }
            }
            return
        }
        if (action == UiAction.Disconnect) return model.disconnect()
        if (action == UiAction.Import) {
            return importDocument.launch(
                arrayOf(
                    "application/json",
                    "application/octet-stream",
                    "text/plain",
                    "*/*",
                ),
            )
        }
        if (action is UiAction.Theme) return model.setTheme(action.value)
        if (action is UiAction.Delete) return model.delete(action.id)
        if (action is UiAction.Setup) return model.setup(action)
        if (action == UiAction.TrustHost) return model.trustHost()
        if (action == UiAction.CancelSensitive) return model.cancelSensitive()
        if (action == UiAction.ClearNotice) return model.clearNotice()
        if (action == UiAction.SystemVpnSettings) {
            // If no activity can show this settings screen, the failure becomes a message instead
            // of a crash.
            runCatching { startActivity(Intent(Settings.ACTION_VPN_SETTINGS)) }.onFailure {
                model.report("На этом устройстве системные настройки VPN недоступны.")
            }
            return
        }
        if (action == UiAction.StartPairing) return model.startPairing()
        if (action == UiAction.ScanPairing) {
            // Requests the permission only when it is missing; when it is already granted, this
            // action does nothing here. The answer arrives through cameraPermission.
            if (!cameraGranted) cameraPermission.launch(Manifest.permission.CAMERA)
            return
        }
        // Maps a scan error code to a message. Any code other than the two known ones gets the
        // generic text about aiming at a valid QR code.
        if (action is UiAction.ScanError) {
            return model.report(
                when (action.code) {
                    "camera_unavailable" -> "Камера недоступна. Проверьте разрешение и повторите сканирование."
                    "pairing_expired" -> "QR-код истёк. Обновите его на TV."
                    else -> "Наведите камеру на действующий QR-код WelbeRia на TV."
                },
            )
        }
        if (action is UiAction.ScannedPairing) return model.scannedPairing(action.json)
        if (action is UiAction.PairAuthorize) {
            return model.authorizePairing(action.password)
        }
        if (action == UiAction.AcceptPairing) return model.acceptPairing()
        if (action == UiAction.RejectPairing) return model.rejectPairing()
        if (action is UiAction.Manage) return model.manage(action.password, action.revoke)
        throw NoWhenBranchMatchedException()
    }

    /**
     * Stores the pending ticket before calling super, so it is part of the saved state. With no
     * ticket the key is absent and onCreate reads null.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        servicePermissionTicket?.let { outState.putString("service_permission_ticket", it) }
        super.onSaveInstanceState(outState)
    }

    /**
     * Reports the foreground on every start unless selfHost is set.
     */
    override fun onStart() {
        super.onStart()
        if (!selfHost) serviceModel.foreground()
    }

    /**
     * Cancels an unfinished import, so its bytes never reach the model after the activity stops.
     */
    override fun onStop() {
        importJob?.cancel()
        importJob = null
        // As it moves to the background, the service model is told whether a VPN consent ticket is
        // still waiting for its result.
        serviceModel.background(servicePermissionTicket != null)
        super.onStop()
    }
}
