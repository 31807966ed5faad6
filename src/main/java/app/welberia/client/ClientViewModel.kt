/*
 * Turns stored profiles, settings and VPN state into one UI state, and runs the app's sensitive
 * operations: SSH server setup, host-key trust, server checks and revocation, and LAN pairing. On
 * the TV side it serves a QR invitation; on the phone side it scans one and pushes a freshly
 * enrolled profile. Sensitive work shares one `job` slot and a monotonically increasing `epoch`.
 * Each operation captures the epoch when it starts and writes state only while it still matches.
 * `cancelSensitive` bumps the epoch and tears down every pairing resource. Expected call orders
 * are setup → trustHost → setup, startPairing → acceptPairing, and scannedPairing →
 * authorizePairing.
 */
package app.welberia.client

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.welberia.client.model.ClientException
import app.welberia.client.model.KeyCodec
import app.welberia.client.model.ManagedServer
import app.welberia.client.pairing.LocalPairingClient
import app.welberia.client.pairing.LocalPairingServer
import app.welberia.client.pairing.PairingCodec
import app.welberia.client.pairing.PairingConnection
import app.welberia.client.pairing.PairingError
import app.welberia.client.pairing.PairingFailure
import app.welberia.client.pairing.PairingOffer
import app.welberia.client.pairing.PairingResult
import app.welberia.client.provision.ManagementResult
import app.welberia.client.provision.ProvisionResult
import app.welberia.client.provision.ProvisionStage
import app.welberia.client.provision.SetupRequest
import app.welberia.client.provision.SshProvisioningRepository
import app.welberia.client.provision.SshTarget
import app.welberia.client.storage.ProfileStore
import app.welberia.client.ui.ClientUiState
import app.welberia.client.ui.PairingPhoneUi
import app.welberia.client.ui.PairingUi
import app.welberia.client.ui.UiAction
import app.welberia.client.vpn.VpnController
import app.welberia.client.vpn.VpnPhase
import java.net.InetAddress
import java.net.Socket
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update

/**
 * Only this class writes `mutable`. Stored data reaches it through the combine collector in init,
 * and everything else arrives through the public action methods below.
 */
class ClientViewModel(application: Application) : AndroidViewModel(application) {
    internal val store = ProfileStore.get(application)
    val vpn = VpnController(application)
    /**
     * Passes the VPN controller's protectManagementSocket as a function value (repositoryProtectSocket),
     * the same check protectPairingSocket applies before binding pairing sockets.
     */
    internal val repository = SshProvisioningRepository(application, repositoryProtectSocket(vpn))
    internal val mutable = MutableStateFlow(ClientUiState())
    /**
     * Read-only view of `mutable` for observers; all writes go through `mutable.update` so
     * concurrent copies never lose fields.
     */
    val state: StateFlow<ClientUiState> = mutable.asStateFlow()

    /**
     * Holds whichever sensitive coroutine is current; setup, trustHost, manage, startPairing,
     * scannedPairing and authorizePairing all assign it, and cancelSensitive cancels it.
     */
    private var job: Job? = null
    /**
     * Imports live in their own slot, so a new import or cancelSensitive cancels them but other
     * operations assigning `job` do not.
     */
    private var importTask: Job? = null
    /**
     * Host-key result from setup, kept until trustHost consumes it once or cancelSensitive drops
     * it.
     */
    internal var pendingTrust: ProvisionResult.NeedsHostTrust? = null
    // Bumped on every cancellation so that stale coroutines can tell they were superseded.
    internal var epoch: Long = 0
    /**
     * TV-side server, created in startPairing and closed only by cancelSensitive.
     */
    private var pairingServer: LocalPairingServer? = null
    /**
     * Chain of background waits on closed servers; startPairing awaits it so a new server starts
     * only after earlier ones have terminated or timed out.
     */
    private var closingPairing: Deferred<Boolean>? = null
    /**
     * Phone-side client and its connection, both closed by cancelSensitive; the connection is also
     * closed when authorizePairing finishes.
     */
    private var pairingClient: LocalPairingClient? = null
    /**
     * Offer from the phone awaiting a confirm or reject on the TV; cleared when the server reports
     * a result.
     */
    internal var pairingOffer: PairingOffer? = null
    private var pairingConnection: PairingConnection? = null

    init {
        viewModelScope.launch {
            // combine emits only after each of the three sources has produced a value, then again
            // on any change; ClientViewModelStateCollector folds each triple into the state.
            combine(store.summaries, store.settings, vpn.state) { profiles, settings, vpnState ->
                combineClientState(profiles, settings, vpnState)
            }.collect(ClientViewModelStateCollector(this@ClientViewModel))
        }
        // loaded is set on both paths so the UI never waits forever; on failure an error says
        // stored data was left untouched.
        viewModelScope.launch {
            try {
                store.refresh()
                mutable.update { it.copy(loaded = true) }
            } catch (_: Exception) {
                mutable.update { it.copy(loaded = true, error = "Не удалось открыть защищённое хранилище. Данные не перезаписаны.") }
            }
        }
    }

    /**
     * Unknown ids are ignored; switching away from the profile the VPN is using disconnects it
     * first.
     */
    fun select(id: String) {
        if (state.value.profiles.none { it.id == id }) return
        if (vpn.state.value.profileId != null && vpn.state.value.profileId != id) vpn.disconnect()
        mutable.update { it.copy(selectedId = id, notice = null, error = null) }
    }

    fun setTheme(value: String) {
        // Only these three theme values are stored; anything else is silently dropped.
        if (value !in setOf("light", "dark", "system")) return
        viewModelScope.launch {
            try { store.updateSettings(store.settings.value.copy(theme = value)) }
            catch (_: Exception) { report("Не удалось сохранить тему.") }
        }
    }

    /**
     * Marks the VPN as awaiting system permission for the selected profile and returns that id for
     * the caller's permission request, or null with no side effect when nothing is selected.
     */
    fun permissionRequest(): String? {
        val id = state.value.selectedId ?: return null
        vpn.awaitingSystemPermission(id)
        return id
    }

    fun permissionResult(id: String, granted: Boolean) {
        val vpnState = vpn.state.value
        // A permission result is honoured only if the VPN is still awaiting it for this id and the
        // user has not changed selection, so late or stale results are dropped.
        if (vpnState.phase != VpnPhase.AwaitingPermission || vpnState.profileId != id || state.value.selectedId != id) return
        if (state.value.profiles.none { it.id == id }) return
        if (granted) vpn.connect(id) else vpn.permissionDenied()
    }

    /**
     * Connects the selected profile directly; the caller is expected to have the system VPN
     * permission already.
     */
    fun connectReady() {
        state.value.selectedId?.let { vpn.connect(it) }
    }

    fun disconnect() { vpn.disconnect() }

    fun delete(id: String) {
        viewModelScope.launch {
            try {
                // Disconnecting before deletion keeps the VPN from running on a removed profile;
                // the combine collector then refreshes the list and the selection.
                if (vpn.state.value.profileId == id) vpn.disconnect()
                store.deleteProfile(id)
                mutable.update { it.copy(notice = "Профиль удалён с устройства.", error = null) }
            } catch (_: Exception) {
                report("Не удалось удалить профиль.")
            }
        }
    }

    fun importProfile(bytes: ByteArray) {
        importTask?.cancel()
        // Imports capture the epoch without bumping it, so only cancelSensitive silences their
        // result.
        val generation = epoch
        // The extension importProfile (ClientViewModelImportProfile.kt) decodes, saves and selects
        // the profile, re-checking the epoch after each suspending step.
        importTask = viewModelScope.launch {
            importProfile(bytes, generation, this)
        }
    }

    internal fun setup(input: UiAction.Setup) {
        // Starting setup cancels any other sensitive operation first, so at most one owns the busy
        // flag.
        cancelSensitive()
        val generation = epoch
        mutable.update { it.copy(busy = true, notice = null, error = null) }
        // SetupRunner prepares the enrollment, runs the repository's setup and writes each stage
        // and result only while generation still equals epoch; it clears busy when it ends.
        job = viewModelScope.launch {
            SetupRunner(input, this@ClientViewModel, generation).execute(this)
        }
    }

    /**
     * Consumes pendingTrust so a second call does nothing; the user must rerun setup with the
     * password afterwards.
     */
    fun trustHost() {
        val trust = pendingTrust ?: return
        pendingTrust = null
        val generation = epoch
        job = viewModelScope.launch {
            try {
                val existing = store.getManagementForTarget(trust.target.ip, trust.target.port)
                ensureActive()
                if (generation != epoch) return@launch
                // An already stored, different fingerprint for the same host and port is refused,
                // so this path only records a first fingerprint or confirms the same one.
                if (existing?.hostFingerprint != null && existing.hostFingerprint != trust.fingerprint) {
                    report("Ключ сервера изменился. Подключение остановлено.")
                    return@launch
                }
                // Reuses the stored record when present and only sets the fingerprint; otherwise
                // builds one whose id swaps ':' for '-', e.g. "ab:cd" becomes "ab-cd".
                store.saveManagement((existing ?: ManagedServer(trust.target.serverId.replace(':', '-'), "Мой VPS", trust.target.ip, trust.target.port, trust.target.user)).copy(hostFingerprint = trust.fingerprint))
                ensureActive()
                if (generation != epoch) return@launch
                mutable.update {
                    it.copy(
                        notice = "Отпечаток сохранён. Введите пароль и повторите проверку.",
                        trust = null,
                        sensitiveEpoch = it.sensitiveEpoch + 1
                    )
                }
            } catch (_: CancellationException) {
            } catch (_: Exception) {
                if (generation == epoch) report("Не удалось сохранить отпечаток сервера.")
            }
        }
    }

    /**
     * The password array is zeroed in finally on every outcome, so callers must not reuse it.
     */
    fun manage(password: CharArray, revoke: Boolean) {
        cancelSensitive()
        val generation = epoch
        mutable.update { it.copy(busy = true, progress = "Проверка сервера…", notice = null, error = null) }
        job = viewModelScope.launch {
            try {
                // Each missing link in the chain profile → managed server → fingerprint throws
                // ClientException, which lands in the generic catch and its management message.
                val selected = state.value.selectedId ?: throw ClientException("profile_missing")
                val profile = store.getProfile(selected) ?: throw ClientException("profile_missing")
                val managementId = profile.managedServerId ?: throw ClientException("management_missing")
                val managed = store.getManagement(managementId) ?: throw ClientException("management_missing")
                val fingerprint = managed.hostFingerprint ?: throw ClientException("management_missing")
                val target = SshTarget(managed.host, managed.sshPort, managed.username)
                val enrollmentName = profile.enrollmentName ?: throw ClientException("management_missing")
                val result = if (revoke) {
                    val clientPublicKey = profile.clientPublicKey ?: throw ClientException("management_missing")
                    // Revocation identifies the device by the hex form of its stored client public
                    // key.
                    repository.revoke(target, password, fingerprint, enrollmentName, KeyCodec.toHex(clientPublicKey))
                } else repository.status(target, password, fingerprint, enrollmentName)
                ensureActive()
                if (generation != epoch) return@launch
                when (result) {
                    is ManagementResult.Status -> mutable.update {
                        // The positive notice needs both the service active and this device's peer
                        // present; either missing gives the warning.
                        it.copy(notice = if (result.active && result.peerPresent) "Сервер работает. Ключ устройства зарегистрирован." else "Сервер или ключ устройства недоступен.")
                    }
                    // After a confirmed revocation the VPN is stopped and the local profile
                    // deleted, since its key no longer works.
                    ManagementResult.Revoked -> {
                        vpn.disconnect()
                        store.deleteProfile(selected)
                        mutable.update { it.copy(notice = "Доступ устройства отозван.") }
                    }
                    is ManagementResult.Failed -> report(errorLabel(result.code.code))
                    is ManagementResult.NeedsHostTrust -> report("Ключ сервера не совпадает с сохранённым.")
                }
            } catch (_: CancellationException) {
            } catch (_: Exception) {
                if (generation == epoch) report("Не удалось выполнить операцию управления VPS.")
            } finally {
                // Zeroing happens before the epoch check so the secret is wiped even for
                // superseded runs.
                password.fill('\u0000')
                if (generation == epoch) mutable.update { it.copy(busy = false, progress = null) }
            }
        }
    }

    /**
     * TV side: serves a QR invitation on the local network and waits for a phone to offer a
     * profile.
     */
    fun startPairing() {
        cancelSensitive()
        val generation = epoch
        mutable.update { it.copy(progress = "Подготовка сопряжения…", notice = null, error = null) }
        job = viewModelScope.launch {
            try {
                // Pairing is refused unless the VPN is Disconnected or in Error.
                if (vpn.state.value.phase !in setOf(VpnPhase.Disconnected, VpnPhase.Error)) {
                    report("Отключите VPN на TV перед добавлением профиля.")
                    return@launch
                }
                // Takes the first of the up, non-loopback interfaces' private LAN IPv4 addresses
                // that AddressesLookup lists, looked up on the IO dispatcher.
                val address = withContext(Dispatchers.IO) {
                    AddressesLookup().execute()
                }.firstOrNull()
                if (address == null) {
                    report("Подключите TV к локальной сети Wi-Fi или Ethernet.")
                    return@launch
                }
                // Waits for previously closed servers to finish before this one starts.
                closingPairing?.await()
                ensureActive()
                if (generation != epoch) return@launch
                // Stored before start so a cancelSensitive during start still closes this server.
                val server = LocalPairingServer(getApplication<Application>()).also { pairingServer = it }
                // Random device name, e.g. UUID "1b4e28ba-2fa1-11d2-883f-0016d3cca427" gives
                // "tv-1b4e28ba-2fa1-11d2", its first 18 characters.
                val localName = "tv-" + UUID.randomUUID().toString().take(18)
                val invitation = server.start(
                    lanIpv4 = address,
                    deviceName = localName,
                    vpnDisconnected = {
                        vpn.state.value.phase in setOf(VpnPhase.Disconnected, VpnPhase.Error)
                    },
                    onOffer = { offer ->
                        viewModelScope.launch {
                            // Server callbacks hop onto viewModelScope; applyPairingOffer rejects an
                            // offer whose pairing was superseded.
                            applyPairingOffer(generation, offer)
                        }
                    },
                    onResult = { result ->
                        viewModelScope.launch {
                            // applyPairingResult drops a superseded result, clears the offer and
                            // the QR, selects a saved profile and reports a failure.
                            applyPairingResult(generation, result)
                        }
                    }
                )
                // A cancellation while start ran leaves this server orphaned, so it is closed
                // here.
                if (generation != epoch) {
                    server.close()
                    return@launch
                }
                mutable.update {
                    it.copy(progress = null, pairing = PairingUi(
                        invitation.toQrJson(), "QR-код действует 2 минуты", invitation.expiresAtUnixSeconds * 1000))
                }
            } catch (_: CancellationException) {
            } catch (error: PairingFailure) {
                if (generation == epoch) report(pairingError(error.error))
            } catch (_: Exception) {
                if (generation == epoch) report("Не удалось начать сопряжение. Проверьте локальную сеть.")
            } finally {
                if (generation == epoch) mutable.update { it.copy(progress = null) }
            }
        }
    }

    /**
     * confirm returning true means the offer was still open; otherwise it is rejected and the user
     * is told to make a new QR code. applyPairingResult clears the offer afterwards.
     */
    fun acceptPairing() {
        val offer = pairingOffer
        val accepted = offer?.confirm() == true
        if (accepted) {
            mutable.update { it.copy(busy = true, progress = "Сохранение профиля…", pairingOfferEndpoint = null) }
        } else {
            offer?.reject()
            report("Сопряжение завершилось. Создайте новый QR-код.")
        }
    }

    /**
     * Rejects any open offer and hides its note while the QR invitation stays shown.
     */
    fun rejectPairing() {
        pairingOffer?.reject()
        pairingOffer = null
        mutable.update { it.copy(pairingOfferEndpoint = null) }
    }

    /**
     * Phone side: needs a selected profile that was set up through SSH, because its server will
     * enroll the TV.
     */
    fun scannedPairing(json: String) {
        cancelSensitive()
        val generation = epoch
        mutable.update { it.copy(progress = "Проверка TV…", notice = null, error = null) }
        job = viewModelScope.launch {
            try {
                val selected = state.value.selectedId ?: throw ClientException("management_missing")
                val profile = store.getProfile(selected) ?: throw ClientException("management_missing")
                if (profile.managedServerId == null) throw ClientException("management_missing")
                val invitation = PairingCodec.parseInvitation(json)
                // Every socket the client opens goes through protectPairingSocket toward the
                // invitation's IP.
                val client = LocalPairingClient { socket -> protectPairingSocket(socket, invitation.ip) }
                pairingClient = client
                val connection = client.connect(invitation)
                // A connection finished after cancellation is closed instead of stored.
                if (generation != epoch) {
                    connection.close()
                    return@launch
                }
                pairingConnection = connection
                mutable.update {
                    // Shows the TV's name, its IP and the profile whose server will be used, ready
                    // for authorizePairing.
                    it.copy(progress = null, pairingPhone = PairingPhoneUi(connection.identity.deviceName, invitation.ip, profile.name))
                }
            } catch (_: CancellationException) {
            } catch (error: PairingFailure) {
                if (generation == epoch) report(pairingError(error.error))
            } catch (_: Exception) {
                // Every other failure, including ClientException and parse errors, yields this
                // message about choosing an SSH-configured server.
                if (generation == epoch) report("Сначала выберите свой сервер, настроенный через SSH-мастер.")
            } finally {
                if (generation == epoch) mutable.update { it.copy(progress = null) }
            }
        }
    }

    /**
     * Does not call cancelSensitive, so the connection from scannedPairing stays usable; with none
     * open it only wipes the password.
     */
    fun authorizePairing(password: CharArray) {
        val connection = pairingConnection
        if (connection == null) {
            password.fill('\u0000')
            return
        }
        val generation = epoch
        mutable.update { it.copy(busy = true, progress = "Добавление TV на сервер…", notice = null, error = null) }
        job = viewModelScope.launch {
            try {
                val selected = state.value.selectedId ?: throw ClientException("profile_missing")
                val profile = store.getProfile(selected) ?: throw ClientException("profile_missing")
                val managementId = profile.managedServerId ?: throw ClientException("management_missing")
                val managed = store.getManagement(managementId) ?: throw ClientException("management_missing")
                val fingerprint = managed.hostFingerprint ?: throw ClientException("management_missing")
                val target = SshTarget(managed.host, managed.sshPort, managed.username)
                // Provisions the TV on the phone's managed server using the TV's name and public
                // key and the stored fingerprint, so an unknown host key yields NeedsHostTrust
                // rather than a trust prompt.
                val result = repository.setup(SetupRequest(target, password, connection.identity.deviceName,
                    connection.identity.publicKeyHex, fingerprint)) { stage ->
                    viewModelScope.launch {
                        // Each stage update is posted as its own coroutine and dropped once the
                        // generation changes.
                        applyAuthorizeStage(generation, stage)
                    }
                }
                ensureActive()
                if (generation != epoch) return@launch
                when (result) {
                    is ProvisionResult.Ready -> {
                        mutable.update { it.copy(progress = "Подтвердите профиль на TV…") }
                        // The TV must confirm before it answers; Delivered clears the phone UI,
                        // Failed is reported, and Saved needs no action here.
                        when (val delivery = connection.sendProfile(result.profile)) {
                            PairingResult.Delivered -> mutable.update {
                                it.copy(notice = "Профиль сохранён на TV.", error = null, pairingPhone = null)
                            }
                            is PairingResult.Failed -> report(pairingError(delivery.error))
                            is PairingResult.Saved -> Unit
                        }
                    }
                    is ProvisionResult.NeedsHostTrust -> report(
                        "SSH-ключ не совпадает с сохранённым. Передача остановлена.")
                    is ProvisionResult.Failed -> report(errorLabel(result.code.code))
                }
            } catch (_: CancellationException) {
            } catch (_: Exception) {
                if (generation == epoch) report("Не удалось добавить TV. Повторите сопряжение и настройку с тем же устройством.")
            } finally {
                // Always wipes the password and closes this connection; the field is cleared only
                // if no newer connection replaced it.
                password.fill('\u0000')
                connection.close()
                if (pairingConnection == connection) pairingConnection = null
                if (generation == epoch) mutable.update { it.copy(busy = false, progress = null) }
            }
        }
    }

    /**
     * Returns true only when a non-VPN Wi-Fi or Ethernet network has an on-link route covering the
     * TV and the VPN controller accepts the socket. The socket is then bound to that network; any
     * exception gives false.
     */
    private fun protectPairingSocket(socket: Socket, tvIp: String): Boolean {
        return try {
            val manager = getApplication<Application>().getSystemService(ConnectivityManager::class.java) ?: return false
            val address = tvIp.split('.').map { it.toInt().toByte() }.toByteArray()
            val address4 = InetAddress.getByAddress(address)
            // A non-VPN Wi-Fi or Ethernet network with a directly attached route to the TV.
            var selected = manager.allNetworks.firstOrNull { network ->
                val capabilities = manager.getNetworkCapabilities(network) ?: return@firstOrNull false
                // VPN networks are skipped so pairing traffic never goes through the tunnel.
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return@firstOrNull false
                (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) &&
                    manager.getLinkProperties(network)?.routes?.any { route ->
                        (route.gateway == null || route.gateway!!.isAnyLocalAddress) &&
                            route.destination.prefixLength > 0 && route.destination.contains(address4)
                    } == true
            }
            // Protection runs before binding; if it fails the socket stays unbound and false is
            // returned.
            if (selected != null && vpn.protectManagementSocket(socket)) {
                selected.bindSocket(socket)
                true
            } else false
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Error codes not listed fall through to a generic message about reaching the TV over the
     * shared local network.
     */
    internal fun pairingError(error: PairingError): String = when (error) {
        PairingError.EXPIRED -> "QR-код истёк. Создайте новый на TV."
        PairingError.INVALID_PIN -> "Ключ TV не совпадает с QR-кодом. Передача остановлена."
        PairingError.INVALID_INVITATION -> "Это не действующий QR-код WelbeRia для TV."
        PairingError.VPN_ACTIVE -> "Отключите VPN на TV перед сопряжением."
        PairingError.REJECTED -> "Передача не подтверждена на TV."
        PairingError.CANCELLED -> "Сопряжение отменено."
        PairingError.STORAGE_FAILED -> "Не удалось сохранить профиль на TV."
        else -> "Не удалось связаться с TV. Проверьте общую локальную сеть и повторите сопряжение."
    }

    /**
     * The epoch is bumped first so any coroutine resuming afterwards sees a mismatch, even before
     * its job is cancelled.
     */
    fun cancelSensitive() {
        epoch++
        importTask?.cancel()
        importTask = null
        job?.cancel()
        job = null
        // Also stops any work the repository itself is doing, not just the coroutine waiting on
        // it.
        repository.cancel()
        pendingTrust = null
        // An open phone offer is rejected before the server is closed.
        pairingOffer?.reject()
        pairingOffer = null
        pairingServer?.let { server ->
            server.close()
            val previous = closingPairing
            // Each closed server adds a wait that first awaits the previous one, then the
            // server's awaitClosed for at most 6 s (false on timeout), forming a chain startPairing
            // waits on.
            closingPairing = viewModelScope.async(Dispatchers.IO) {
                withTimeoutOrNull(6_000) { awaitPairingServerClosed(previous, server) } ?: false
            }
        }
        pairingServer = null
        pairingConnection?.close()
        pairingConnection = null
        pairingClient?.close()
        pairingClient = null
        // Resets every progress and pairing field so no half-finished flow stays on screen.
        mutable.update { it.copy(busy = false, progress = null, trust = null, sensitiveEpoch = it.sensitiveEpoch + 1,
            pairing = null, pairingOfferEndpoint = null, pairingPhone = null) }
    }

    /**
     * An error message replaces any notice, since both are never shown together.
     */
    fun report(message: String) {
        mutable.update { it.copy(notice = null, error = message) }
    }

    fun clearNotice() {
        mutable.update { it.copy(notice = null, error = null) }
    }

    /**
     * Sensitive work is cancelled before the repository is closed.
     */
    override fun onCleared() {
        cancelSensitive()
        repository.close()
        super.onCleared()
    }

    companion object {
        /**
         * The when has no else, so adding a ProvisionStage without a label here stops compilation.
         */
        fun stageLabel(stage: ProvisionStage): String = when (stage) {
            ProvisionStage.CONNECTING -> "Подключение по SSH…"
            ProvisionStage.AUTHENTICATING -> "Авторизация…"
            ProvisionStage.CHECKING_SERVER -> "Проверка Ubuntu и архитектуры…"
            ProvisionStage.BOOTSTRAPPING -> "Подготовка сервера…"
            ProvisionStage.UPLOADING -> "Загрузка WelbeRia…"
            ProvisionStage.INSTALLING -> "Установка службы…"
            ProvisionStage.ENROLLING -> "Добавление устройства…"
            ProvisionStage.COMPLETE -> "Готово"
        }

        /**
         * Maps result codes to user messages; several codes share a message, and unknown codes get
         * the same text as setup's generic failure.
         */
        fun errorLabel(code: String): String = when (code) {
            "authentication_failed" -> "Сервер не принял пароль. Проверьте данные SSH."
            "host_key_changed" -> "SSH-ключ сервера изменился. Подключение остановлено."
            "unsupported_server" -> "Нужен сервер Ubuntu 24.04 x86_64 с доступом root."
            "bootstrap_failed" -> "Не удалось подготовить сервер. Проверьте доступ к пакетам Ubuntu."
            "package_invalid", "install_failed" -> "Установка WelbeRia не завершена. Повторите попытку."
            "connection_failed", "socket_protection_failed" -> "Не удалось подключиться по SSH. Проверьте сеть, адрес и порт."
            "enroll_failed" -> "Не удалось добавить ключ устройства. Повторите настройку с сохранённым профилем."
            "invalid_input" -> "Проверьте IPv4-адрес, порт SSH и пользователя root."
            "profile_invalid" -> "Не удалось проверить полученный профиль подключения. Повторите настройку."
            "cancelled" -> "Операция отменена."
            "busy" -> "Дождитесь завершения текущей операции."
            else -> "Операция не завершена. Проверьте сервер и повторите попытку."
        }
    }
}
