/*
 * Connects the screen to the account, VPN and TV-pairing logic. Actions from the UI arrive in
 * handle, and most are passed straight to a ServiceCoordinator. TV pairing is driven here through
 * a TvPairingCoordinator, and its callbacks only take effect while the pairing panel is open and
 * the app is in the foreground. The public state merges the coordinator's state, the VPN
 * connection state and the two TV flows into one ServiceUiState. The screen must call foreground
 * and background in step with its lifecycle: foreground starts quiet catalog polling and resumes
 * TV pairing, and background cancels both and then notifies the coordinator.
 */
package app.welberia.client.service

import android.app.Application
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.welberia.client.BuildConfig
import app.welberia.client.service.api.ServiceApi
import app.welberia.client.service.api.ServiceException
import app.welberia.client.service.api.androidServiceApi
import app.welberia.client.service.connection.ServiceEnrollmentManager
import app.welberia.client.service.pairing.AndroidEncryptedTvPairingStore
import app.welberia.client.service.pairing.TvPairingCoordinator
import app.welberia.client.service.pairing.TvPairingStage
import app.welberia.client.service.pairing.TvPairingView
import app.welberia.client.service.pairing.normalizeTVDeviceName
import app.welberia.client.service.provision.AndroidManagedNodeRemote
import app.welberia.client.service.provision.AndroidNodePackage
import app.welberia.client.service.provision.ManagedNodeManager
import app.welberia.client.service.storage.AndroidEncryptedManagedNodeStore
import app.welberia.client.service.storage.AndroidEncryptedServiceDeviceStore
import app.welberia.client.service.storage.AndroidEncryptedServiceSessionStore
import app.welberia.client.vpn.VpnController
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class ServiceViewModel(application: Application) : AndroidViewModel(application) {
    private val storageOrigin = serviceStorageOrigin(BuildConfig.CONTROL_BASE_URL)
    private val vpn = VpnController(application)
    /**
     * Any exception while building the client is caught by runCatching and becomes null. A null
     * api leaves manager and tvPairing null, and startTvPairing then returns without doing
     * anything.
     */
    private val api: ServiceApi? = if (BuildConfig.CONTROL_BASE_URL.isBlank()) {
        null
    } else {
        runCatching { application.androidServiceApi(BuildConfig.CONTROL_BASE_URL) }.getOrNull()
    }
    /**
     * Created only when an api exists. The prepareConnection and loadOwnDeviceId callbacks below
     * read it with !!.
     */
    private val manager = api?.let {
        ServiceEnrollmentManager(
            storageOrigin,
            it,
            AndroidEncryptedServiceDeviceStore.get(application)
        )
    }
    // Built only in the admin flavor (and with an api); elsewhere managed-node actions fail as
    // unsupported. Its SSH sockets bypass the VPN as the self-host face's do.
    private val nodeManager: ManagedNodeManager? = api?.takeIf { BuildConfig.IS_ADMIN_APP }?.let {
        ManagedNodeManager(
            storageOrigin,
            it,
            AndroidEncryptedManagedNodeStore.get(application),
            AndroidManagedNodeRemote(AndroidNodePackage(application), vpn::protectManagementSocket)
        )
    }
    /**
     * The coordinator gets the VPN's connect and disconnect as function references, so it drives
     * the VpnController without holding it. The two node run callbacks throw
     * ServiceException("unsupported") whenever nodeManager yields null.
     */
    private val coordinator = ServiceCoordinator(
        origin = storageOrigin,
        api = api,
        store = AndroidEncryptedServiceSessionStore.get(application),
        scope = viewModelScope,
        administrator = BuildConfig.IS_ADMIN_APP,
        disconnect = vpn::disconnect,
        launchConnection = vpn::connectService,
        prepareConnection = { session, node -> manager!!.prepare(session, node) },
        loadManagedPending = { session -> nodeManager?.pending(session) },
        provisionManaged = { session, draft, password, fingerprint, advance ->
            nodeManager?.run(session, draft, password, fingerprint, advance)
                ?: throw ServiceException("unsupported")
        },
        provisionManagedAutomatically = { session, target, password, fingerprint, advance ->
            nodeManager?.runAutomatic(session, target, password, fingerprint, advance)
                ?: throw ServiceException("unsupported")
        },
        finishManaged = { session -> nodeManager?.finish(session) },
        cancelManaged = { nodeManager?.cancel() },
        loadOwnDeviceId = { session, devices -> manager!!.ownDeviceId(session, devices) },
        validateRestoredSession = true,
        deviceClaim = { androidDeviceClaim(application) }
    )
    /**
     * Read once at construction. It decides whether TV pairing can start and whether
     * OpenPhonePairing is honoured.
     */
    private val television = (application.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager)
        .currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    /**
     * Whether the TV pairing panel is shown. Every pairing callback checks it together with
     * tvForeground.
     */
    private val tvOpen = MutableStateFlow(false)
    /**
     * The latest view rendered by the pairing engine. It is null while the panel is closed.
     */
    private val tvState = MutableStateFlow<TvPairingView?>(null)
    /**
     * A plain field rather than a flow, set only by foreground and background. Callbacks read it
     * at the moment they run.
     */
    private var tvForeground = true
    /**
     * The single start or stop job in flight. Each new one cancels the previous one, so starts and
     * stops never overlap.
     */
    private var tvAction: Job? = null
    private var catalogPolling: Job? = null
    /**
     * All three callbacks are guarded by tvOpen and tvForeground, so engine results that arrive
     * after the panel closed or the app went to the background are dropped. commit hands the
     * coordinator a guard that is checked again at commit time, not when the callback fires.
     */
    private val tvPairing: TvPairingCoordinator? = api?.let { serviceApi ->
        TvPairingCoordinator(
            origin = storageOrigin,
            api = serviceApi,
            pairingStore = AndroidEncryptedTvPairingStore.create(application),
            deviceStore = AndroidEncryptedServiceDeviceStore.get(application),
            scope = viewModelScope,
            commit = { session, isCurrent ->
                coordinator.commitTvSession(session) { isCurrent() && tvOpen.value && tvForeground }
            },
            render = { view -> if (tvOpen.value && tvForeground) tvState.value = view },
            restore = { session ->
                if (tvOpen.value && tvForeground) {
                    tvOpen.value = false
                    tvState.value = null
                    // The panel is cleared first. The coordinator then reloads the stored session
                    // that the pairing produced.
                    coordinator.restore()
                }
            }
        )
    }
    /**
     * Overlays the TV flags and the VPN connection onto the coordinator's account state. Eagerly
     * keeps the value current even with no collector. The initial value is the coordinator's own
     * state until combine first emits.
     */
    val state: StateFlow<ServiceUiState> = combine(
        coordinator.state,
        vpn.state,
        tvOpen,
        tvState
    ) { serviceState, connection, open, tv ->
        serviceState.copy(
            tvPairingOpen = open,
            tvPairing = tv,
            vpn = connection
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, coordinator.state.value)

    init {
        // Loads any stored session as soon as the view model exists.
        coordinator.restore()
    }

    /**
     * Returns a ticket string that the caller later hands back to permissionResult along with the
     * system's answer.
     */
    fun requestConnection(nodeId: String): String? = coordinator.requestConnection(nodeId)

    fun permissionResult(ticket: String, granted: Boolean) {
        coordinator.permissionResult(ticket, granted)
    }

    /**
     * Connect is deliberately a no-op here (the screen connects through requestConnection);
     * everything else either forwards to the coordinator or controls TV pairing locally.
     */
    fun handle(action: ServiceAction) {
        when (action) {
            ServiceAction.StartTvPairing -> startTvPairing()

            ServiceAction.RetryTvPairing -> {
                // An expired or rejected code needs a renewed pairing instead of a plain restart.
                val rebind = tvState.value?.stage == TvPairingStage.EXPIRED ||
                    tvState.value?.error in setOf(
                        "pairing_expired",
                        "pairing_cancelled",
                        "unauthorized",
                        "pairing_invalid_receipt"
                    )
                // For example, a view with stage EXPIRED, or with error "unauthorized", calls
                // engine.renew. Any other state, including a null view, calls engine.start.
                startTvPairing(rebind)
            }

            ServiceAction.CloseTvPairing -> stopTvPairing()

            // Phone pairing opens only on devices that are not TVs.
            ServiceAction.OpenPhonePairing -> if (!television) coordinator.openPhonePairing()

            ServiceAction.ClosePhonePairing -> coordinator.closePhonePairing()

            ServiceAction.ManageDevicesFromPairing -> coordinator.manageDevicesFromPairing()

            is ServiceAction.ScanTvPairing -> coordinator.scanTvPairing(action.payload)

            is ServiceAction.TvScanError -> coordinator.phoneScanError(action.code)

            is ServiceAction.SelectTvSlot -> coordinator.selectTvSlot(action.index)

            ServiceAction.ApproveTvPairing -> coordinator.approveTvPairing()

            ServiceAction.RetryPhonePairing -> coordinator.retryPhonePairing()

            is ServiceAction.Authenticate -> coordinator.authenticate(
                action.email,
                action.password,
                action.register,
                action.trialCode
            )

            is ServiceAction.Approve -> coordinator.approve(action)

            is ServiceAction.SetNodeStatus -> coordinator.setNodeStatus(action)

            is ServiceAction.OpenNodeCountry -> coordinator.openNodeCountry(action.nodeId)

            ServiceAction.CloseNodeCountry -> coordinator.closeNodeCountry()

            ServiceAction.ReloadNodeCountry -> coordinator.reloadNodeCountry()

            is ServiceAction.SaveNodeCountry ->
                coordinator.saveNodeCountry(action.country)

            ServiceAction.OpenDevices -> coordinator.openDevices()

            ServiceAction.CloseDevices -> coordinator.closeDevices()

            ServiceAction.OpenUsers -> coordinator.openUsers()

            ServiceAction.CloseUsers -> coordinator.closeUsers()

            is ServiceAction.SelectUser -> coordinator.selectUser(action.id)

            ServiceAction.BackUsers -> coordinator.backUsers()

            ServiceAction.RefreshManagement -> coordinator.refreshManagement()

            ServiceAction.OpenAudit -> coordinator.openAudit()

            ServiceAction.CloseAudit -> coordinator.closeAudit()

            ServiceAction.RefreshAudit -> coordinator.refreshAudit()

            ServiceAction.LoadMoreAudit -> coordinator.loadMoreAudit()

            is ServiceAction.RevokeDevice -> coordinator.revokeDevice(action)

            is ServiceAction.ChangeAccount -> coordinator.changeAccount(action)

            is ServiceAction.Connect -> Unit

            ServiceAction.Disconnect -> coordinator.disconnectVpn()

            ServiceAction.Refresh -> coordinator.refresh(automatic = false)

            // Stopping first sets tvOpen to false, so a pairing commit that lands during logout
            // fails its guard and cannot bring back a session.
            ServiceAction.Logout -> {
                stopTvPairing()
                coordinator.logout()
            }

            ServiceAction.OpenVLook -> coordinator.openVLook()

            ServiceAction.CloseVLook -> coordinator.closeVLook()

            is ServiceAction.VLookAction -> coordinator.vlookAction(action.action)

            ServiceAction.OpenPromotions -> coordinator.openPromotions()

            ServiceAction.ClosePromotions -> coordinator.closePromotions()

            ServiceAction.RefreshPromotions -> coordinator.refreshPromotions()

            is ServiceAction.RedeemPromotion -> coordinator.redeemPromotion(action.code)

            is ServiceAction.CreatePromotion -> coordinator.createPromotion(action)

            is ServiceAction.DeactivatePromotion -> coordinator.deactivatePromotion(action.code)

            // Retries loading stored data, the same step that foreground takes in the StorageError
            // phase.
            ServiceAction.RetryStorage -> coordinator.restore()

            ServiceAction.OpenManagedNode -> coordinator.openManagedNode()

            ServiceAction.CloseManagedNode -> coordinator.closeManagedNode()

            ServiceAction.FinishManagedNode -> coordinator.finishManagedNode()

            is ServiceAction.ProvisionManagedNode ->
                coordinator.provisionManagedNode(action)

            is ServiceAction.ProvisionManagedNodeAutomatically ->
                coordinator.provisionManagedNodeAutomatically(action)

            // background stops polling and TV pairing and releases any pending system permission
            // before the VPN is disconnected.
            ServiceAction.SelfHost -> {
                background()
                coordinator.disconnectVpn()
            }
        }
    }

    /**
     * Resumes work after the screen becomes visible again. It must follow a matching background
     * call.
     */
    fun foreground() {
        tvForeground = true
        // background leaves tvOpen true, so a panel that was open before is restarted here.
        if (tvOpen.value) startTvPairing()
        coordinator.reconcilePhonePairingOnForeground()
        // Prevents a second polling loop when foreground is called twice in a row.
        if (catalogPolling?.isActive != true) {
            catalogPolling = viewModelScope.launch {
                while (isActive) {
                    // The loop delays before it refreshes, so its first poll comes 30 seconds
                    // after foreground. Any immediate refresh comes from the phase check below.
                    delay(30_000)
                    coordinator.refresh(automatic = true)
                }
            }
        }
        // A pending system permission prompt keeps the current flow untouched.
        if (!coordinator.awaitingPermission) when (coordinator.state.value.phase) {
            ServicePhase.Account -> coordinator.refresh(automatic = true)
            ServicePhase.StorageError -> coordinator.restore()
            else -> Unit
        }
    }

    /**
     * Pauses work while the screen is hidden. keepSystemPermission is passed straight to the
     * coordinator.
     */
    fun background(keepSystemPermission: Boolean = false) {
        // Cleared first, so engine callbacks that run during the stop are already ignored.
        tvForeground = false
        // close = false keeps tvOpen and tvState, so foreground knows to restart pairing.
        stopTvPairing(close = false)
        catalogPolling?.cancel()
        catalogPolling = null
        coordinator.background(keepSystemPermission)
    }

    /**
     * Returns silently unless the device is a TV, the engine exists, the user is signed out, the
     * coordinator is not busy and the app is in the foreground.
     */
    private fun startTvPairing(renew: Boolean = false) {
        val engine = tvPairing
        if (!television || engine == null) return
        if (coordinator.state.value.phase != ServicePhase.SignedOut ||
            coordinator.state.value.busy || !tvForeground
        ) return
        tvOpen.value = true
        tvAction?.cancel()
        // UNDISPATCHED runs up to the first suspension at once, so stopAndJoin begins before this
        // call returns.
        tvAction = viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
            engine.stopAndJoin()
            // A stop or a move to the background may have happened while the previous session was
            // being joined.
            if (!tvOpen.value || !tvForeground) return@launch
            val name = normalizeTVDeviceName(Build.MODEL)
            if (renew) engine.renew(name) else engine.start(name)
        }
    }

    private fun stopTvPairing(close: Boolean = true) {
        if (close) {
            tvOpen.value = false
            tvState.value = null
        }
        tvAction?.cancel()
        // Runs even when close is false, so the engine always stops. The job is kept in tvAction,
        // so a later start cancels it and then calls stopAndJoin itself.
        tvAction = viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
            tvPairing?.stopAndJoin()
        }
    }
}
