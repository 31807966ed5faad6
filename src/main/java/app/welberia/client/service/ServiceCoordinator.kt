/*
 * Keeps the service screen's state in a StateFlow and runs account-side work, such as VLook status
 * actions and promotion refreshes, as coroutines in the supplied scope. Each panel has its own Job
 * and epoch counter. Opening a panel starts a request. Closing it bumps the epoch and cancels the
 * job. A result is applied only while the epoch, the open flag and the session token still match
 * what was captured at launch. Every action returns without effect when the session or the
 * optional ServiceApi is absent, and session expiry is judged by the injectable now clock.
 */
package app.welberia.client.service

import app.welberia.client.model.ClientException
import app.welberia.client.provision.ProvisionFailure
import app.welberia.client.provision.SshTarget
import app.welberia.client.service.api.ServiceAdminAccount
import app.welberia.client.service.api.ServiceAdminNode
import app.welberia.client.service.api.ServiceApi
import app.welberia.client.service.api.ServiceDevices
import app.welberia.client.service.api.ServiceException
import app.welberia.client.service.api.ServiceNode
import app.welberia.client.service.api.ServiceSession
import app.welberia.client.service.api.ServiceTvLookup
import app.welberia.client.service.connection.ServiceVpnGrant
import app.welberia.client.service.pairing.ServiceTvQrCodec
import app.welberia.client.service.provision.ManagedNodeDraft
import app.welberia.client.service.provision.ManagedNodePhase
import app.welberia.client.service.provision.ManagedNodeResult
import app.welberia.client.service.provision.ManagedNodeStep
import app.welberia.client.service.provision.ManagedNodeSummary
import app.welberia.client.service.storage.ManagedNodeStorageException
import app.welberia.client.service.storage.ServiceDeviceStorageException
import app.welberia.client.service.storage.ServiceSessionStorageException
import app.welberia.client.service.storage.ServiceSessionStore
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Rows requested per audit call; a page with more rows than this is rejected.
 */
internal const val AUDIT_PAGE: Int = 50

/**
 * Caps the number of audit events at 2,000.
 * Cap on retained audit rows; reaching it marks the log exhausted instead of fetching more.
 */
internal const val MAX_AUDIT_EVENTS: Int = 2000

/**
 * Thrown when the managed-node lock cannot be taken; mutateManagement reports its code.
 */
internal class ManagedLockUnavailableException(val code: String) : Exception(code)

/**
 * The defaults for prepareConnection, provisionManaged and provisionManagedAutomatically throw
 * ServiceException. So a coordinator built without them fails those requests with invalid_request
 * or unsupported instead of doing nothing.
 */
@Suppress("TooManyFunctions", "LargeClass")
class ServiceCoordinator(
    private val origin: String,
    private val api: ServiceApi?,
    private val store: ServiceSessionStore,
    private val scope: CoroutineScope,
    private val administrator: Boolean,
    private val now: () -> Instant = { Instant.now() },
    private val disconnect: () -> Unit = {},
    private val prepareConnection: suspend (ServiceSession, ServiceNode) -> ServiceVpnGrant = { _, _ ->
        throw ServiceException("invalid_request")
    },
    private val launchConnection: (ServiceVpnGrant) -> Unit = {},
    private val loadManagedPending: suspend (ServiceSession) -> ManagedNodeSummary? = { null },
    private val provisionManaged: suspend (
        ServiceSession, ManagedNodeDraft, CharArray, String?, (ManagedNodeStep) -> Unit,
    ) -> ManagedNodeResult = { _, _, _, _, _ -> throw ServiceException("unsupported") },
    private val provisionManagedAutomatically: suspend (
        ServiceSession, SshTarget, CharArray, String?, (ManagedNodeStep) -> Unit,
    ) -> ManagedNodeResult = { _, _, _, _, _ -> throw ServiceException("unsupported") },
    private val finishManaged: suspend (ServiceSession) -> Unit = {},
    private val cancelManaged: () -> Unit = {},
    private val loadOwnDeviceId: suspend (ServiceSession, ServiceDevices) -> String? = { _, _ -> null },
    private val validateRestoredSession: Boolean = false,
    private val deviceClaim: (() -> String)? = null,
) {
    // The initial state carries the constructor's administrator flag, so collectors see it before
    // any request runs.
    /**
     * The writable source of truth; state exposes the same value read-only.
     * Every change goes through update, so coroutines finishing concurrently each apply copy to
     * the latest snapshot rather than to a stale read.
     * Writable copy of the UI state. Callers see it read-only through state, and every change goes
     * through update with copy, so fields not named in a change keep their values.
     */
    private val mutable = MutableStateFlow(initialState())
    // Expiry and logout commit their session changes under this mutex.
    /**
     * Serializes the save-then-publish step so the store and in-memory state are written as a
     * pair.
     */
    private val commits = Mutex()
    /**
     * Keyed by the requested status change. An entry survives a refresh only while some admin node
     * matches both its node id and its expected revision.
     * Operation id per pending action; an equal action sent again reuses its id, so a retry after
     * an unclear outcome repeats the same operation. At most 128 entries are kept.
     */
    private val nodeOperations = mutableMapOf<ServiceAction.SetNodeStatus, String>()
    /**
     * Keyed by action equality, so an identical action gets the same operation id on every retry.
     */
    private val approvals = mutableMapOf<ServiceAction.Approve, String>()
    private var task: Job? = null
    private var managementTask: Job? = null
    // Logout and expiry bump this whenever they cancel managementTask.
    /**
     * Incremented by selectUser, backUsers and openAudit; a management coroutine writes results
     * only while its captured value still matches.
     */
    private var managementGeneration: Long = 0
    /**
     * Maps a caller key to its operation id, so repeated calls with the same key send the same id.
     * Insertion order is kept.
     */
    private val managementOperations = linkedMapOf<String, String>()
    private var auditTask: Job? = null
    /**
     * Incremented on every audit open, close and refresh, which invalidates any page load still in
     * flight.
     */
    private var auditGeneration: Long = 0
    /**
     * Cursors already requested for the current audit listing; it is cleared whenever the audit
     * generation changes.
     */
    // Every non-empty next cursor accepted so far; a repeat means the server is looping through
    // pages.
    private val auditSeenCursors = linkedSetOf<String>()
    // Holds the most recently launched save or refresh job; each launch overwrites it.
    private var countryJob: Job? = null
    // Every load and close increments this, so a load that ignores cancellation still cannot
    // overwrite newer state.
    // Epochs make results of older country requests harmless once a newer one starts.
    private var countryEpoch: Long = 0
    // Operation ids per account, node, revisions and country, reused on retries.
    private val countryOperations = mutableMapOf<String, String>()
    /**
     * Set only by a successful QR decode, so retry can tell whether to reopen scanning or repeat
     * the lookup.
     */
    private var phonePairingRequestId: String? = null
    private var phonePairingTask: Job? = null
    /**
     * Raised by one on every closePhonePairing and never reset in this class.
     */
    // Bumped for every pairing request; results of older requests are dropped.
    private var phonePairingEpoch: Long = 0
    // Each launch and each close increments the epoch. A finishing task compares it with the value
    // it captured, so a superseded task can neither write its status nor clear the busy flag of a
    // newer one.
    private var vlookTask: Job? = null
    private var vlookEpoch: Long = 0
    private var promotionTask: Job? = null
    private var promotionEpoch: Long = 0

    /**
     * Example: if operation A gets 3 and operation B then gets 4, a later finish(3) does nothing.
     * Compared with each task's token from begin; a mismatch means a newer action owns the
     * published state.
     * Incremented to invalidate in-flight work; launched jobs capture it as their epoch and stop
     * writing state once it moves on.
     * Epoch compared with the one passed to refreshCurrent; when they differ after an await, the
     * fetched results are stale and are discarded.
     * Bumped through begin; a job compares its captured value against this to tell whether it is
     * still the current run.
     */
    // Commits compare the value they captured against this field and skip their changes when it
    // has moved on.
    private var generation: Long = 0

    // Null means no signed-in account, and the actions below then return at once.
    /**
     * The error handlers use whether this is null to choose between StorageError and Account.
     * Starts null, so both methods return at once until a session has been assigned.
     */
    // Jobs compare this session's token with the token they started with and drop their result
    // when it differs.
    private var session: ServiceSession? = null

    private var permission: PermissionRequest? = null
    /**
     * Non-null while a node status change is running; background turns its interruption into the
     * node_operation_unknown error.
     */
    private var changingNode: ServiceAction.SetNodeStatus? = null

    /**
     * Only this class writes the flow; callers get the read-only state view below.
     */
    // Read-only view for observers; every write goes through mutable.update.
    val state: StateFlow<ServiceUiState> = mutable.asStateFlow()
    /**
     * With no api or an empty origin the coordinator starts Unconfigured rather than Loading.
     */
    private fun initialState() = ServiceUiState(
        phase = if (api == null || origin.isEmpty()) ServicePhase.Unconfigured
        else ServicePhase.Loading,
        administrator = administrator,
    )

    // A permission request counts as pending for two minutes after it was made.
    val awaitingPermission: Boolean
        get() {
            // The request counts only while requestedAt <= now < requestedAt + 120 s. For example,
            // a request made at 10:00:00 is pending at 10:01:59 and lapses at 10:02:00. A
            // requestedAt later than now also fails the test.
            permission?.let {
                if (!now().isBefore(it.requestedAt) && now().isBefore(it.requestedAt.plusSeconds(120))) {
                    return true
                }
                // Reading this property has a side effect: an expired or future-dated request is
                // dropped, so later reads skip the check.
                permission = null
            }
            return false
        }

    // The panel is marked open before the first request, because vlookAction ignores calls while
    // it is closed. The empty action loads the current status through vlook.
    fun openVLook() {
        if (session == null || api == null || state.value.phase != ServicePhase.Account) return
        mutable.update { it.copy(vlookOpen = true) }
        vlookAction("")
    }

    fun closeVLook() {
        // Bumping the epoch first makes the running task's guards fail, including its finally
        // block, so this method resets vlookBusy itself.
        ++vlookEpoch
        vlookTask?.cancel()
        vlookTask = null
        mutable.update {
            it.copy(vlookOpen = false, vlookBusy = false, vlook = null, vlookError = null)
        }
    }

    fun vlookAction(action: String) {
        val active = session ?: return
        val service = api ?: return
        // Only one request runs at a time. The busy flag is set before launch, which blocks
        // re-entry until the task's finally clears it.
        if (!state.value.vlookOpen || state.value.vlookBusy) return
        if (action !in setOf("", "begin", "poll", "check", "unlink")) return
        // The session counts as expired from expiresAt onward. No request is sent then; only the
        // notice changes.
        if (!now().isBefore(active.expiresAt)) {
            mutable.update { it.copy(vlookError = "promotion_session_expired") }
            return
        }
        val current = state.value.vlook
        // Unlink needs a known generation. Poll and check instead send an empty string when none
        // is held.
        if (action == "unlink" && current?.generation.isNullOrEmpty()) return
        val epoch = ++vlookEpoch
        mutable.update { it.copy(vlookBusy = true, vlookError = null) }
        vlookTask = scope.launch {
            try {
                val status = when (action) {
                    "begin" -> service.vlook(active.token, "begin")
                    "poll" -> service.vlook(active.token, "poll", current?.generation.orEmpty())
                    "check" -> service.vlook(active.token, "check", current?.generation.orEmpty())
                    "unlink" -> service.vlook(active.token, "unlink", current?.generation.orEmpty())
                    else -> service.vlook(active.token)
                }
                // If the job was cancelled while the call was in flight, this throws before the
                // status is applied. The finally block still runs.
                currentCoroutineContext().ensureActive()
                // The result is dropped if the panel was closed or reopened, or if the session
                // changed to another token meanwhile.
                if (vlookEpoch == epoch && state.value.vlookOpen && session?.token == active.token) {
                    mutable.update { it.copy(vlook = status, vlookError = null) }
                }
            } catch (failure: ServiceException) {
                if (vlookEpoch == epoch && state.value.vlookOpen && session?.token == active.token) {
                    mutable.update {
                        it.copy(vlookError = failure.code)
                    }
                }
            } finally {
                // Only the task that still owns the current epoch may clear busy. This keeps a
                // newer request's busy state intact.
                if (vlookEpoch == epoch) mutable.update { it.copy(vlookBusy = false) }
            }
        }
    }

    fun openPromotions() {
        if (session == null || api == null || state.value.phase != ServicePhase.Account) return
        mutable.update { it.copy(promotionsOpen = true) }
        refreshPromotions()
    }

    // Mirrors closeVLook: the epoch bump stops a running refresh from writing results or resetting
    // promotionsBusy.
    fun closePromotions() {
        ++promotionEpoch
        promotionTask?.cancel()
        promotionTask = null
        mutable.update {
            it.copy(
                promotionsOpen = false,
                promotionsBusy = false,
                promotionsNotice = null,
                promotionsError = null,
            )
        }
    }

    // Shared runner for promotion requests. It rejects calls while the panel is closed or busy,
    // shows an expiry notice for an expired session, and runPromoWork maps a failure to an error
    // for the current epoch and token. No open-flag check is needed there, since closing changes
    // the epoch.
    private fun promoWork(work: suspend (ServiceApi, ServiceSession) -> Unit) {
        val active = session ?: return
        val service = api ?: return
        if (!state.value.promotionsOpen || state.value.promotionsBusy) return
        if (!now().isBefore(active.expiresAt)) {
            mutable.update {
                it.copy(promotionsNotice = "promotion_session_expired", promotionsError = null)
            }
            return
        }
        val epoch = ++promotionEpoch
        mutable.update {
            it.copy(promotionsBusy = true, promotionsNotice = null, promotionsError = null)
        }
        promotionTask = scope.launch {
            runPromoWork(work, service, active, epoch)
        }
    }

    // Used by work blocks to decide, after their calls return, whether the panel and session they
    // started with are still current.
    private fun promoCurrent(active: ServiceSession): Boolean =
        state.value.promotionsOpen && session?.token == active.token

    fun refreshPromotions() {
        promoWork { service, active ->
            val promotion = service.myPromotion(active.token)
            // Management data needs both the constructor's administrator flag and an admin
            // account. Otherwise both lists become empty, replacing any earlier values.
            val canManage = administrator && active.account.admin
            val campaigns = if (canManage) service.campaigns(active.token) else emptyList()
            val stats = if (canManage) service.promotionStats(active.token) else emptyList()
            // Stops here when the refresh was cancelled during the three calls. Then none of their
            // results reach the state.
            currentCoroutineContext().ensureActive()
            if (promoCurrent(active)) {
                mutable.update {
                    it.copy(
                        promotion = promotion,
                        campaigns = campaigns,
                        promotionStats = stats,
                    )
                }
            }
        }
    }

    /*
     * Runs service-account actions against ServiceApi and publishes every result through one StateFlow
     * of ServiceUiState. Promotion methods pass their calls to promoWork as a block that receives an
     * api and an observed session snapshot. Each block checks for coroutine cancellation after its
     * calls and writes state only while promoCurrent holds for that snapshot. Phone pairing is a small
     * lifecycle. Opening first closes any earlier pairing. Closing bumps an epoch, cancels the task
     * and clears the request id. Foreground reconciliation closes a scanner that no longer fits a
     * valid, approved session.
     */
    /**
     * When deviceClaim is null, or it returns null, redeemPromotion always fails with
     * device_claim_unavailable before any API call.
     */
    fun redeemPromotion(code: String) = promoWork { service, observed ->
        val claim = deviceClaim?.invoke() ?: throw ServiceException("device_claim_unavailable")
        service.bindDeviceClaim(observed.token, claim)
        // Stops before redeeming if the job was cancelled during the bind call.
        currentCoroutineContext().ensureActive()
        val redeemed = service.redeemPromotion(observed.token, code, claim)
        currentCoroutineContext().ensureActive()
        // A result for a snapshot that is no longer current is dropped, and no notice or refresh
        // follows.
        if (promoCurrent(observed)) {
            mutable.update { state ->
                state.copy(
                    promotionsNotice = "promotion_redeemed",
                    promotion = redeemed,
                )
            }
            refresh()
        }
    }

    fun createPromotion(action: ServiceAction.CreatePromotion) = promoWork { service, observed ->
        if (!administrator || !observed.account.admin) throw ServiceException("forbidden")
        service.createCampaign(observed.token, action.code, action.source, action.label, action.kind, action.percent, action.maxUses, action.expiresAt)
        // Cancellation is rethrown so it is not reported as a failure. Any other error maps to
        // promotion_change_refresh_failed, even though createCampaign has already succeeded.
        val campaigns = try {
            service.campaigns(observed.token)
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            throw ServiceException("promotion_change_refresh_failed")
        }
        val stats = try {
            service.promotionStats(observed.token)
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            throw ServiceException("promotion_change_refresh_failed")
        }
        currentCoroutineContext().ensureActive()
        if (promoCurrent(observed)) mutable.update { state -> state.copy(promotionsNotice = "promotion_changed", campaigns = campaigns, promotionStats = stats) }
    }

    /**
     * Follows the same admin check and refresh steps as createPromotion, after a deactivate call.
     */
    fun deactivatePromotion(code: String) = promoWork { service, observed ->
        if (!administrator || !observed.account.admin) throw ServiceException("forbidden")
        service.deactivateCampaign(observed.token, code)
        val campaigns = try {
            service.campaigns(observed.token)
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            throw ServiceException("promotion_change_refresh_failed")
        }
        val stats = try {
            service.promotionStats(observed.token)
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            throw ServiceException("promotion_change_refresh_failed")
        }
        currentCoroutineContext().ensureActive()
        if (promoCurrent(observed)) mutable.update { state -> state.copy(promotionsNotice = "promotion_changed", campaigns = campaigns, promotionStats = stats) }
    }

    fun openPhonePairing() {
        val active = session ?: return
        val current = state.value
        // Opening is refused while busy, for an account that is not approved, or once the session
        // has expired. At exactly expiresAt, isBefore is false, so the method returns.
        if (current.busy || current.account?.status != "approved" || !now().isBefore(active.expiresAt)) return
        cancelAutomaticRefresh()
        // Closing first cancels any earlier task and bumps the epoch before the fresh pairing
        // state is published.
        closePhonePairing()
        mutable.update { it.copy(phonePairing = PhoneTvPairingState()) }
    }

    fun closePhonePairing() {
        phonePairingEpoch += 1L
        phonePairingTask?.cancel()
        phonePairingTask = null
        phonePairingRequestId = null
        mutable.update { it.copy(phonePairing = null) }
    }

    fun manageDevicesFromPairing() {
        val pairing = state.value.phonePairing
        // Acts only from the confirm phase with a lookup present; otherwise nothing changes.
        if (pairing?.phase == "confirm" && pairing.lookup != null) {
            closePhonePairing()
            openDevices()
        }
    }

    // True while the scanner is open with nothing looked up, selected or pending for a still valid, approved session.
    private fun validEmptyPhoneScanner(): Boolean {
        val current = state.value
        val active = session ?: return false
        val pairing = current.phonePairing ?: return false
        val owner = active.account
        // The account ids must match and both the UI copy and the session copy must be approved.
        // State left over from another account therefore fails the check.
        return current.phase == ServicePhase.Account && current.account?.id == owner.id &&
            current.account?.status == "approved" && owner.status == "approved" && now().isBefore(active.expiresAt) &&
            pairing.phase == "scanning" && pairing.lookup == null && pairing.selectedSlot == null && phonePairingRequestId == null
    }

    fun reconcilePhonePairingOnForeground() {
        // Only a scanning pairing is checked here; pairings in other phases are left open.
        if (state.value.phonePairing?.phase == "scanning" && !validEmptyPhoneScanner()) closePhonePairing()
    }

    fun phoneScanError(error: String) {
        // Errors that arrive outside the scanning phase are ignored; a new error replaces
        // the previous one.
        if (state.value.phonePairing?.phase == "scanning") mutable.update { state ->
            state.copy(phonePairing = state.phonePairing?.copy(error = error))
        }
    }

    /*
     * Runs the phone side of pairing a TV. A scanned QR payload becomes a request id, the api looks up
     * that pairing, the user picks a free slot, and the approval is sent back. All progress is
     * published through one StateFlow of ServiceUiState, whose phonePairing phase moves through
     * scanning, loading, confirm, approving, success and error. Each background call runs as one
     * tracked job tagged with an epoch; before writing, the job checks that epoch and the session
     * token, so results outdated by a newer request or a session change are dropped.
     */
    /**
     * When api is null, loading and approving return at once. now is the clock behind every expiry
     * check.
     */
    fun scanTvPairing(payload: String) {
        // A scan is ignored unless the phase is scanning, so scanning again while loading starts
        // no second request.
        if (state.value.phonePairing?.phase != "scanning") return
        try {
            phonePairingRequestId = ServiceTvQrCodec.decode(payload, origin)
            loadPhonePairing()
        } catch (e: Exception) {
            // Every decode failure, whatever its type, is reported as invalid_invitation.
            phoneScanError("invalid_invitation")
        }
    }

    fun retryPhonePairing() {
        if (phonePairingRequestId == null) openPhonePairing() else loadPhonePairing()
    }

    private fun loadPhonePairing() {
        val active = session ?: return
        val requestId = phonePairingRequestId ?: return
        if (state.value.phonePairing == null || api == null) return
        // The epoch is bumped before the old job is cancelled, so a late result from that job
        // fails the epoch check.
        val epoch = ++phonePairingEpoch
        phonePairingTask?.cancel()
        mutable.update { it.copy(phonePairing = PhoneTvPairingState("loading")) }
        phonePairingTask = scope.launch {
            try {
                // An expired session fails locally as unauthorized, without calling the api.
                if (!now().isBefore(active.expiresAt)) throw ServiceException("unauthorized")
                val lookup = api.lookupTvPairing(active.token, requestId)
                // Checking for cancellation after the suspending call keeps a cancelled job from
                // writing state.
                coroutineContext.ensureActive()
                if (epoch != phonePairingEpoch || session?.token != active.token) return@launch
                if (lookup.requestId != requestId) throw ServiceException("invalid_response")
                // Preselects the first free slot. For example, if slot 0 is taken and slot 1 is
                // free, selected is 1; if no slot is free, it is null.
                val selected = lookup.devices.slots.indices.firstOrNull { selectableTvSlot(lookup, it) }
                mutable.update {
                    it.copy(
                        phonePairing = PhoneTvPairingState(
                            if (lookup.status == "approved") "success" else "confirm",
                            lookup,
                            selected
                        )
                    )
                }
            } catch (cancelled: CancellationException) {
                // Cancellation comes only from a newer lookup replacing this one, so nothing is
                // written.
                return@launch
            } catch (e: Exception) {
                if (epoch != phonePairingEpoch || session?.token != active.token) return@launch
                mutable.update { it.copy(phonePairing = PhoneTvPairingState("error", error = code(e))) }
            }
        }
    }

    private fun selectableTvSlot(lookup: ServiceTvLookup, index: Int): Boolean =
        tvPairingSlotAvailable(lookup, index, now())

    fun selectTvSlot(index: Int) {
        val current = state.value.phonePairing ?: return
        val lookup = current.lookup ?: return
        if (current.phase != "confirm" || !selectableTvSlot(lookup, index)) return
        mutable.update { it.copy(phonePairing = current.copy(selectedSlot = index)) }
    }

    fun approveTvPairing() {
        val active = session ?: return
        val current = state.value.phonePairing ?: return
        val lookup = current.lookup ?: return
        val slot = current.selectedSlot ?: return
        // Availability is checked again here because now() may have moved past a slot's limit
        // since it was selected.
        if (current.phase != "confirm" || !selectableTvSlot(lookup, slot) || api == null) return
        val epoch = ++phonePairingEpoch
        // Copying from current keeps the lookup and the chosen slot in the approving, success and
        // error states.
        mutable.update { it.copy(phonePairing = current.copy(phase = "approving", error = null)) }
        phonePairingTask = scope.launch {
            try {
                // Both the session and the pairing request must still be unexpired; otherwise the
                // call fails as pairing_expired.
                if (!now().isBefore(active.expiresAt) || !now().isBefore(lookup.expiresAt)) {
                    throw ServiceException("pairing_expired")
                }
                // Sends the revision of the slot list seen in the lookup together with the chosen
                // slot.
                api.approveTvPairing(active.token, lookup.requestId, lookup.devices.revision, slot)
                coroutineContext.ensureActive()
                if (epoch != phonePairingEpoch || session?.token != active.token) return@launch
                mutable.update { it.copy(phonePairing = current.copy(phase = "success")) }
            } catch (cancelled: CancellationException) {
                return@launch
            } catch (e: Exception) {
                if (epoch != phonePairingEpoch || session?.token != active.token) return@launch
                mutable.update {
                    it.copy(phonePairing = current.copy(phase = "error", error = code(e)))
                }
            }
        }
    }

    /*
     * Keeps the sign-in screen state in a StateFlow and runs two guarded flows: storing a session
     * issued for a TV sign-in, and loading one node's country for an administrator. Session commits
     * run one at a time under a mutex and are checked against the generation counter, so a commit that
     * started before a state change is rejected. Country loads launch on the coordinator's scope,
     * and each load takes a countryEpoch value that later opens, closes or reloads advance, so
     * stale results are dropped. All state changes go through update on the flow, which copies the
     * current state.
     */
    // administrator is fixed at construction; the TV commit path is refused when this is true, and
    // the country panel works only when it is true.
    suspend fun commitTvSession(issued: ServiceSession, isCurrent: () -> Boolean): Boolean {
        // Captured before any check so that a generation change during the suspending commit makes
        // it fail.
        val epoch = generation
        if (administrator || state.value.phase != ServicePhase.SignedOut || issued.account.admin) {
            return false
        }
        // The expiry must be in the future and at most 604,860 seconds (seven days and one minute)
        // ahead, so a session expiring in eight days is refused.
        if (issued.account.status != "approved" || !now().isBefore(issued.expiresAt) ||
            issued.expiresAt.isAfter(now().plusSeconds(604_860))) {
            return false
        }
        // The commit must finish once started so the stored session never goes half-written.
        return withContext(NonCancellable) {
            commits.withLock {
                if (
                    epoch != generation || !isCurrent() || session != null ||
                    state.value.phase != ServicePhase.SignedOut
                ) {
                    return@withLock false
                }
                // If a session is already stored, it is never overwritten; the call succeeds only
                // when the stored session matches the issued one in token, account id and expiry,
                // so repeating the same commit returns true.
                val existing = store.load(origin)
                if (existing != null) {
                    return@withLock existing.token == issued.token &&
                        existing.account.id == issued.account.id &&
                        existing.expiresAt == issued.expiresAt &&
                        epoch == generation && isCurrent()
                }
                store.save(origin, issued)
                // The caller or generation may have changed while saving, so the write is undone
                // rather than left behind for a sign-in that is no longer wanted.
                if (epoch != generation || !isCurrent()) {
                    store.clear()
                    return@withLock false
                }
                true
            }
        }
    }

    fun closeNodeCountry() {
        countryEpoch += 1
        countryJob?.cancel()
        countryJob = null
        mutable.update {
            it.copy(
                countryNodeId = null,
                countryMetadata = null,
                countryBusy = false,
                countryError = null
            )
        }
    }

    fun openNodeCountry(id: String) {
        val active = session ?: return
        // Admin rights are checked on the constructor flag, the session and the displayed account,
        // and the node must be in the listed admin nodes.
        if (!administrator || !active.account.admin || state.value.account?.admin != true ||
            state.value.adminNodes.none { it.node.id == id }) {
            return
        }
        cancelAutomaticRefresh()
        // Clears the previous node's country fields and cancels its load before the new id is set.
        closeNodeCountry()
        mutable.update {
            it.copy(countryNodeId = id)
        }
        reloadNodeCountry()
    }

    fun reloadNodeCountry(conflict: Boolean = false) {
        val active = session ?: return
        val id = state.value.countryNodeId ?: return
        if (!administrator || !active.account.admin || state.value.account?.admin != true ||
            state.value.countryBusy) {
            return
        }
        // A saved country is refreshed by a separate routine instead of being reloaded here.
        if (state.value.countrySaved) {
            refreshSavedCountry(active)
            return
        }
        countryEpoch += 1
        val epoch = countryEpoch
        mutable.update {
            it.copy(
                countryMetadata = null,
                countryBusy = true,
                countryError = null
            )
        }
        countryJob = scope.launch {
            try {
                // An expired session fails as unauthorized before any network call.
                if (!now().isBefore(active.expiresAt)) {
                    throw ServiceException("unauthorized")
                }
                val loaded = api?.nodeCountry(active.token, id) ?: throw ServiceException("unsupported")
                // Throws if this job was cancelled during the call; the cancellation branch below
                // swallows it.
                ensureActive()
                // Drop results of a load that was superseded or whose session changed meanwhile.
                if (epoch != countryEpoch || session?.token != active.token ||
                    state.value.account?.admin != true) {
                    return@launch
                }
                mutable.update {
                    it.copy(
                        countryMetadata = loaded,
                        countryBusy = false,
                        countryError = if (conflict) "country_conflict" else null
                    )
                }
            } catch (cancelled: CancellationException) {
                // The code that cancelled this load owns the state, so nothing is written here.
                return@launch
            } catch (failure: Exception) {
                if (epoch != countryEpoch || session?.token != active.token) {
                    return@launch
                }
                // An auth failure closes the panel and shows the error on the whole screen; any
                // other code stays inside the panel and stops its loading indicator.
                if (code(failure) in setOf("unauthorized", "forbidden")) {
                    closeNodeCountry()
                    mutable.update {
                        it.copy(errorCode = code(failure))
                    }
                } else {
                    mutable.update {
                        it.copy(countryBusy = false, countryError = code(failure))
                    }
                }
            }
        }
    }

    /*
     * Runs an administrator's save of a node's country on the coordinator's scope and publishes
     * progress, errors and node lists through one state flow. A save first checks the session, admin
     * role, busy and saved flags and the ISO country code. It then launches a job that calls the API
     * with an operation id kept per request key. On success it clears the metadata, marks the save
     * done and starts a refresh that reloads both node lists. Each job checks its epoch and session
     * token before writing, so only the newest request of the current session changes state.
     */
    /**
     * Coordinates the service session and the administrator's node country editor.
     */
    fun saveNodeCountry(country: String) {
        val scheduledSession = session ?: return
        val metadata = state.value.countryMetadata ?: return
        if (!administrator || !scheduledSession.account.admin) return
        if (state.value.account?.admin != true || state.value.countryBusy ||
            state.value.countrySaved) return
        if (country !in java.util.Locale.getISOCountries()) return
        // For example, account a1, node n7, node revision 3, revision 5 and country DE give the
        // key "a1:n7:3:5:DE".
        val operationKey = listOf(
            scheduledSession.account.id,
            metadata.nodeId, metadata.nodeRevision, metadata.revision, country
        ).joinToString(":")
        // A repeat with identical values reuses the same id. A changed revision or country builds
        // a new key, so it gets a new id.
        val operationId = countryOperations.getOrPut(operationKey) {
            UUID.randomUUID().toString()
        }
        // If countryEpoch was 4, this job keeps 5. Any later request raises it to 6, and this
        // job's checks then fail.
        val epoch = ++countryEpoch
        // Setting busy before the launch makes a second call return at the busy guard until this
        // job finishes.
        mutable.update { it.copy(countryBusy = true, countryError = null) }
        countryJob = scope.launch {
            try {
                // Uses the injected clock; a session at or past expiresAt is treated as
                // unauthorized.
                if (!now().isBefore(scheduledSession.expiresAt)) throw ServiceException("unauthorized")
                // A null api falls through to the elvis operator and fails as unsupported.
                api?.setNodeCountry(
                    scheduledSession.token,
                    metadata.nodeId,
                    operationId,
                    metadata.nodeRevision,
                    metadata.revision,
                    country
                ) ?: throw ServiceException("unsupported")
                // Throws CancellationException if the job was cancelled while the call ran; that
                // exception keeps the operation key.
                ensureActive()
                if (epoch != countryEpoch || this@ServiceCoordinator.session?.token != scheduledSession.token) return@launch
                if (state.value.account?.admin != true) return@launch
                // The key is removed only after a confirmed save, so a later save with the same
                // values gets a new id.
                countryOperations.remove(operationKey)
                mutable.update {
                    // countrySaved true blocks further saves until the refresh resets it.
                    it.copy(
                        countryMetadata = null,
                        countryBusy = false,
                        countrySaved = true)
                }
                // Re-read the node lists from the server after the save.
                refreshSavedCountry(scheduledSession)
            } catch (error: CancellationException) {
                // Cancelled: the operation key stays for a later retry.
            } catch (error: Exception) {
                if (epoch != countryEpoch || this@ServiceCoordinator.session?.token != scheduledSession.token) return@launch
                val code = code(error)
                // Authorization failures go to closeNodeCountry and set the top-level error
                // instead of countryError.
                if (code in setOf("unauthorized", "forbidden")) {
                    closeNodeCountry()
                    mutable.update {
                        it.copy(errorCode = code)
                    }
                } else if (code == "conflict") {
                    // Stale revision: drop the operation and reload the node country.
                    countryOperations.remove(operationKey)
                    mutable.update {
                        it.copy(countryMetadata = null, countryBusy = false)
                    }
                    // The true argument is passed as is to reloadNodeCountry.
                    reloadNodeCountry(true)
                } else {
                    // Other failures keep the operation key so a retry reuses it.
                    mutable.update {
                        // Only not_found and unsupported are shown as they are; any other code
                        // becomes country_operation_unknown.
                        it.copy(
                            countryBusy = false,
                            countryError = code.takeIf { value ->
                                value in setOf("not_found", "unsupported")
                            } ?: "country_operation_unknown")
                    }
                }
            }
        }
    }

    // Takes a new epoch, which supersedes the save's epoch and any older job.
    private fun refreshSavedCountry(session: ServiceSession) {
        val epoch = ++countryEpoch
        mutable.update { it.copy(
            countryBusy = true,
            countryError = null) }
        countryJob = scope.launch {
            try {
                // When called from a successful save, api is non-null, because a null api fails
                // earlier as unsupported.
                val adminNodes = api!!.adminNodes(session.token)
                // Only approved accounts get their own node list.
                val nodes =
                    if (state.value.account?.status != "approved") emptyList()
                    else api.nodes(session.token)
                ensureActive()
                // The result is also dropped if the account is no longer an admin.
                if (epoch != countryEpoch || this@ServiceCoordinator.session?.token != session.token ||
                    state.value.account?.admin != true) return@launch
                // Resetting countrySaved and countryNodeId re-enables saving for a freshly chosen
                // node.
                mutable.update { it.copy(
                    nodes = nodes,
                    adminNodes = adminNodes,
                    countryNodeId = null,
                    countryMetadata = null,
                    countryBusy = false,
                    countrySaved = false) }
            } catch (error: CancellationException) {
                // Cancellation is ignored.
            } catch (error: Exception) {
                if (epoch != countryEpoch || this@ServiceCoordinator.session?.token != session.token) return@launch
                val code = code(error)
                if (code in setOf("unauthorized", "forbidden")) {
                    closeNodeCountry()
                    mutable.update { it.copy(
                        errorCode = code) }
                } else {
                    // The saved state is left as it is; only the busy flag and a refresh error are
                    // set.
                    mutable.update { it.copy(
                        countryBusy = false,
                        countryError = "country_saved_refresh_failed") }
                }
            }
        }
    }

    /*
     * Restores a saved session or signs in or registers against a configured origin, and publishes
     * progress and errors as a StateFlow of ServiceUiState. Each action takes a token from begin,
     * launches on the scope, and compares that token with generation after each suspension, so a
     * superseded action never writes state; finish always receives the token. The commits mutex guards
     * store access and, when signing in, the session assignment. Restore loads first; authenticate is
     * accepted only while the phase is SignedOut.
     */
    /**
     * Restores the saved session for the configured origin, checking it with the server when
     * enabled; an expired session is cleared and the user is signed out.
     */
    fun restore() {
        // While the state reports busy, a second restore is dropped instead of running alongside
        // the first.
        if (state.value.busy) return
        val next = begin(ServicePhase.Loading, cancelPrevious = true, preserveNodes = false)
        task = scope.launch {
            try {
                val endpoint = origin
                // Publishes a fresh Unconfigured state carrying the administrator flag, discarding
                // any account or error.
                if (endpoint.isEmpty() || api == null) {
                    mutable.value = ServiceUiState(
                        ServicePhase.Unconfigured,
                        administrator = administrator,
                    )
                    return@launch
                }
                val stored = commits.withLock { store.load(endpoint) }
                ensureActive()
                // A newer action started during the load, so this one returns without publishing.
                if (next != generation) return@launch
                // Expiry is exclusive: if expiresAt equals now, isBefore is false, so the session
                // is cleared and the user is signed out.
                if (stored == null || !now().isBefore(stored.expiresAt)) {
                    if (stored != null) commits.withLock { store.clear() }
                    ensureActive()
                    if (next == generation) signedOut()
                    return@launch
                }
                val restored = stored
                // This check needs no network call; the exception reaches the catch below, which
                // publishes admin_required.
                if (administrator && !restored.account.admin) throw ServiceException("admin_required")
                if (validateRestoredSession) {
                    val account = api.me(restored.token)
                    ensureActive()
                    if (next != generation) return@launch
                    // The server's account must have the same id as the stored one and, for an
                    // administrator coordinator, still be admin.
                    if (account.id != restored.account.id || (administrator && !account.admin)) {
                        throw ServiceException("invalid_response")
                    }
                }
                session = restored
                mutable.update {
                    it.copy(
                        phase = ServicePhase.Account,
                        account = restored.account,
                    )
                }
                refreshCurrent(next)
            } catch (cancelled: CancellationException) {
                // A competing session or cancellation owns the published result.
            } catch (exception: Exception) {
                if (next == generation) {
                    mutable.update {
                        it.copy(
                            phase = if (it.phase == ServicePhase.SignedOut) {
                                ServicePhase.SignedOut
                            } else if (session == null) {
                                ServicePhase.StorageError
                            } else {
                                ServicePhase.Account
                            },
                            errorCode = code(exception),
                        )
                    }
                }
            } finally {
                // Runs on every path, including early returns and cancellation.
                finish(next)
            }
        }
    }

    /** Signs in or registers; the password array is wiped once the attempt ends or is refused. */
    fun authenticate(
        email: String,
        password: CharArray,
        register: Boolean,
        trialCode: String? = null,
    ) {
        // No coroutine will run for a refused call, so the caller's password array is zeroed here.
        if (state.value.busy || state.value.phase != ServicePhase.SignedOut || api == null) {
            password.fill(Char(0))
            return
        }
        val next = begin(ServicePhase.SignedOut, cancelPrevious = true, preserveNodes = false)
        val authentication = scope.launch {
            authenticate(register, trialCode, email.trim(), password, next, this)
        }
        // The completion handler runs whether the job succeeds, fails or is cancelled, so the
        // array is always zeroed once the attempt ends.
        authentication.invokeOnCompletion { password.fill(Char(0)) }
        task = authentication
    }

    /*
     * Registers the user first if asked, then logs in and hands the session to completeAuthentication,
     * tagged with the attempt's epoch. Cancellation is checked after each remote step, but completion
     * runs non-cancellable so it is not cut off midway. The finally block always wipes the password,
     * revokes any session left uncompleted, and calls finish.
     */
    private suspend fun authenticate(
        register: Boolean,
        trialCode: String?,
        email: String,
        password: CharArray,
        epoch: Long,
        scope: CoroutineScope
    ) {
        var session: ServiceSession? = null
        var completed = false
        var claim: String? = null
        try {
            val api = api ?: throw ServiceException("unsupported")
            if (register) {
                if (administrator) throw ServiceException("admin_required")
                if (deviceClaim == null) {
                    if (!trialCode.isNullOrBlank()) {
                        throw ServiceException("device_claim_unavailable")
                    }
                    // Copies are passed so the original array stays intact for the later login call.
                    api.register(email, password.copyOf())
                } else {
                    claim = deviceClaim.invoke()
                    api.registerWithClaim(
                        email,
                        password.copyOf(),
                        claim,
                        trialCode?.trim()?.takeIf { it.isNotEmpty() }
                    )
                }
                scope.ensureActive()
            }
            session = api.login(email, password)
            scope.ensureActive()
            claim?.let { api.bindDeviceClaim(session.token, it) }
            scope.ensureActive()
            if (administrator && !session.account.admin) throw ServiceException("admin_required")
            // Expiry equal to now already counts as expired.
            if (!now().isBefore(session.expiresAt)) throw ServiceException("login_session_expired")
            withContext(NonCancellable) {
                completed = completeAuthentication(epoch, session)
            }
            scope.ensureActive()
            if (completed) refreshCurrent(epoch)
        } catch (e: CancellationException) {
            // A cancelled attempt ends quietly; cleanup still runs below.
        } catch (e: Exception) {
            // Errors from an attempt whose epoch no longer matches generation are dropped. A login
            // refused before any session was issued is a wrong email or password, not an expiry.
            if (epoch == generation) mutable.update {
                it.copy(errorCode = code(e).takeUnless { reported -> reported == "unauthorized" && session == null } ?: "invalid_credentials")
            }
        } finally {
            password.fill('\u0000')
            // A session from a failed admin or expiry check is revoked here.
            if (!completed) session?.let { revokeUnused(it) }
            finish(epoch)
        }
    }

    // Saves and adopts the signed-in session of attempt epoch; false when a newer action owns the
    // state.
    private suspend fun completeAuthentication(epoch: Long, activated: ServiceSession): Boolean {
        // Saving and assigning under the lock keeps restore's load and clear from running
        // in between.
        commits.withLock {
            if (epoch != generation) return false
            store.save(origin, activated)
            session = activated
        }
        mutable.update {
            it.copy(
                phase = ServicePhase.Account,
                account = activated.account,
                errorCode = null,
            )
        }
        return true
    }

    /*
     * Runs a background refresh of the current service session and keeps late results from older runs
     * out of the UI state. refresh reads the shared state flow and local session fields, takes an
     * epoch from the begin helpers, marks the state refreshing, then launches refreshCurrent in the
     * scope and always hands the epoch to finish.
     */
    fun refresh(automatic: Boolean = false) {
        val current = state.value
        // Any busy flag, open dialog, pending permission, missing session or missing api blocks
        // the refresh, and an automatic one is also skipped while the managed view is open.
        if (
            current.busy ||
            current.catalogRefreshing ||
            current.countryNodeId != null ||
            current.phonePairing != null ||
            current.managementBusy ||
            current.devicesOpen ||
            current.usersOpen ||
            current.auditOpen ||
            awaitingPermission ||
            session == null ||
            api == null ||
            (automatic && current.managedOpen)
        ) {
            return
        }
        // An automatic refresh keeps the notice already shown, while a manual one clears it.
        val noticeCode = if (automatic) current.noticeCode else null
        val epoch = if (automatic) beginAutomaticRefresh() else begin(ServicePhase.Account, cancelPrevious = false, preserveNodes = true)
        mutable.update { it.copy(catalogRefreshing = true, noticeCode = noticeCode) }
        task = scope.launch {
            try {
                refreshCurrent(epoch)
            } catch (e: CancellationException) {
                // Cancellation ends the refresh without reporting an error.
            } catch (error: Exception) {
                if (epoch == generation) {
                    mutable.update { it.copy(errorCode = code(error)) }
                }
            } finally {
                // Runs after success, failure and cancellation alike, with the same epoch.
                finish(epoch)
            }
        }
    }

    /*
     * Checks the held service session against the clock and the remote API, then fetches the account,
     * nodes and admin data and publishes them through the mutable state flow. The generation counter
     * works as an epoch: after every await, the code checks for cancellation and compares epochs, so a
     * refresh that started before a newer one cannot overwrite the newer results. The commits mutex
     * serialises the final persist-and-publish step, and nodeOperations keeps queued node status
     * changes that each refresh prunes.
     */
    // Reloads the current account, nodes and pending items for the signed-in
    // session and publishes them to the UI state.
    internal suspend fun refreshCurrent(epoch: Long) {
        val candidate = session ?: return
        val client = api ?: return
        // An expiry equal to now counts as expired, because isBefore is strict.
        if (!now().isBefore(candidate.expiresAt)) {
            expire(epoch)
            return
        }
        try {
            val account = client.me(candidate.token)
            currentCoroutineContext().ensureActive()
            // Also stops if another token replaced the session while the account request was in
            // flight.
            if (epoch != generation || session?.token != candidate.token) return
            if (account.id != candidate.account.id) {
                expire(epoch)
                throw ServiceException("invalid_response")
            }
            if (administrator && !account.admin) {
                expire(epoch)
                throw ServiceException("admin_required")
            }
            mutable.update { it.copy(account = account) }
            // An unapproved account loses its permission request, is disconnected and has its node
            // list cleared at once, so the UI does not wait for the fetches below, which give it
            // no nodes.
            if (account.status != "approved") {
                permission = null
                disconnect()
                mutable.update { it.copy(account = account, nodes = emptyList()) }
            }
            val nodes = if (account.status == "approved") client.nodes(candidate.token) else emptyList()
            // Admin lists are fetched only when this coordinator is administrative and the server
            // also reports the account as admin.
            val pending = if (administrator && account.admin) client.pending(candidate.token) else emptyList()
            val adminNodes = if (administrator && account.admin) client.adminNodes(candidate.token) else emptyList()
            val discovered = if (administrator && account.admin) {
                loadManagedPending(candidate.copy(account = account))
            } else {
                null
            }
            currentCoroutineContext().ensureActive()
            if (epoch != generation) return
            commits.withLock {
                currentCoroutineContext().ensureActive()
                if (epoch != generation) return@withLock
                val refreshed = candidate.copy(account = account)
                store.save(origin, refreshed)
                currentCoroutineContext().ensureActive()
                // Checked again after saving, so a refresh that was superseded during the save
                // does not adopt the refreshed session in memory.
                if (epoch != generation) return@withLock
                session = refreshed
                // Drop pending status changes whose node is gone or has moved to another revision.
                nodeOperations.keys.removeAll { operation ->
                    adminNodes.none { node -> node.node.id == operation.nodeId && node.node.revision == operation.expectedRevision }
                }
                mutable.update {
                    it.copy(
                        account = account,
                        nodes = nodes,
                        adminNodes = adminNodes,
                        requests = pending,
                        managedPending = discovered,
                        phase = ServicePhase.Account,
                        catalogUpdatedAt = now(),
                        errorCode = null,
                    )
                }
            }
        } catch (failure: Exception) {
            // Any failure in the current epoch clears the admin lists so they are not shown stale.
            // The error is always rethrown, and an unauthorized code also expires the session.
            if (epoch == generation) mutable.update { it.copy(adminNodes = emptyList(), requests = emptyList()) }
            if (failure is ServiceException && failure.code == "unauthorized") expire(epoch)
            throw failure
        }
    }

    /*
     * Manages the signed-in service session, its pending approvals, node and management operations,
     * and the UI state flow built from them. Logout and expiry first close side features, drop the
     * permission request and disconnect, then commit their session changes under the commits mutex.
     * Each commit checks that the generation it captured is still current, so a stale logout or expiry
     * leaves a newer session untouched.
     */
    // The generation is checked both before and inside the lock because it can advance while this
    // call waits for the mutex.
    private suspend fun expire(epoch: Long) {
        closePhonePairing()
        // A newer generation has already replaced the expiring session.
        if (epoch != generation) return
        permission = null
        disconnect()
        closeAuditState()
        commits.withLock {
            if (epoch != generation) return@withLock
            session = null
            approvals.clear()
            nodeOperations.clear()
            managementOperations.clear()
            managementGeneration += 1
            managementTask?.cancel()
            managementTask = null
            mutable.update {
                it.copy(
                    phase = ServicePhase.StorageError,
                    account = null,
                    nodes = emptyList(),
                    requests = emptyList(),
                )
            }
            store.clear()
            signedOut()
        }
    }

    fun logout() {
        closeVLook()
        closePromotions()
        closePhonePairing()
        closeAuditState()
        closeNodeCountry()
        permission = null
        disconnect()
        cancelManaged()
        managementGeneration += 1
        managementTask?.cancel()
        managementTask = null
        // The epoch captured here is the generation value that the launched task must still match
        // before it clears anything.
        val epoch = begin(state.value.phase, cancelPrevious = true, preserveNodes = true)
        task = scope.launch {
            try {
                val current = commits.withLock { session }
                // The server call is skipped once the token has expired, for example when
                // expiresAt is already past now(), but the local session is still cleared.
                if (current != null && now().isBefore(current.expiresAt)) {
                    try {
                        api?.logout(current.token)
                    } catch (failure: ServiceException) {
                        // An unauthorized reply means the server no longer holds the token, so the
                        // local clear goes ahead; any other failure skips the clear.
                        if (failure.code != "unauthorized") throw failure
                    }
                }
                // A logout cancelled during the network call stops here instead of clearing the
                // store.
                currentCoroutineContext().ensureActive()
                commits.withLock {
                    if (epoch == generation) {
                        store.clear()
                        session = null
                        approvals.clear()
                        nodeOperations.clear()
                        signedOut()
                    }
                }
            } catch (_: CancellationException) {
            } catch (failure: Exception) {
                // The error is only shown when no newer operation has replaced this logout, and
                // the stored session is left as it was.
                if (epoch == generation) mutable.update { it.copy(errorCode = code(failure)) }
            } finally {
                // finish runs with the captured epoch on success, failure and cancellation alike.
                finish(epoch)
            }
        }
    }

    /*
     * Approves a pending account request through the remote API on a coroutine and publishes the
     * outcome into a UI state flow. approve first rejects calls that fail the session, admin, UI-state
     * and option checks, then opens a phase with begin and keeps the returned epoch. The coroutine
     * applies its result only while that epoch still equals generation, and finish always closes the
     * phase.
     */
    fun approve(action: ServiceAction.Approve) {
        val active = session
        val current = state.value
        // Rejects self-approval, any open panel or busy flag, a non-admin caller, and an account
        // that is not among the pending requests.
        if (active == null || action.accountId == active.account.id || current.auditOpen || current.busy || current.managementBusy || current.devicesOpen || current.usersOpen || !administrator || !active.account.admin || current.requests.isEmpty() || current.requests.none { it.id == action.accountId }) return
        if (action.devices !in 1..5) return
        // A lifetime grant needs days 0, and otherwise days must be 14, 30, 90 or 180, so
        // lifetime=false with days=60 is rejected.
        if (action.lifetime && action.days != 0 || !action.lifetime && action.days !in setOf(14, 30, 90, 180)) return
        // The same approval keeps its operation id across retries.
        val operationId = approvals.getOrPut(action) { UUID.randomUUID().toString() }
        val epoch = begin(ServicePhase.Account, cancelPrevious = false, preserveNodes = true)
        task = scope.launch {
            try {
                // Expiry is checked against the injected clock, and a time equal to expiresAt
                // already counts as expired.
                if (!now().isBefore(active.expiresAt)) throw ServiceException("unauthorized")
                val account = api!!.approve(active.token, action.accountId, operationId, action.devices, action.days, action.lifetime)
                if (account.id != action.accountId || account.status != "approved") throw ServiceException("invalid_response")
                coroutineContext.ensureActive()
                if (epoch != generation) return@launch
                mutable.update { state -> state.copy(requests = state.requests.filterNot { it.id == account.id }, noticeCode = "approved") }
                refreshCurrent(epoch)
            } catch (cancelled: CancellationException) {
                // Cancellation ends the task without reporting an error.
            } catch (error: Exception) {
                if (epoch != generation) return@launch
                var message = code(error)
                // An unauthorized result calls expire, and if expire throws, its error code
                // replaces the message.
                if (message == "unauthorized") try { expire(epoch) } catch (secondary: Exception) {
                    message = code(secondary)
                }
                mutable.update { it.copy(errorCode = message) }
            } finally {
                // Runs on every path, including cancellation.
                finish(epoch)
            }
        }
    }

    /*
     * Changes an admin node's status through the service API and publishes the outcome as UI state.
     * setNodeStatus checks the session, UI state and allowed transition, picks an operation id for the
     * action, calls begin, and launches the request on scope. The launched coroutine applies the
     * returned node, refreshes, or maps a failure to an error code. Each launch carries the epoch
     * returned by begin and writes state only while it still equals generation, so a superseded run
     * leaves state alone.
     */
    fun setNodeStatus(action: ServiceAction.SetNodeStatus) {
        val current = session ?: return
        // singleOrNull yields null both when no node has the id and when several do, so either
        // case aborts.
        val target = state.value.adminNodes.singleOrNull { it.node.id == action.nodeId } ?: return
        // Any open panel, busy flag, stale revision or retired node makes the call a silent no-op.
        if (
            state.value.auditOpen ||
            state.value.busy ||
            state.value.managementBusy ||
            state.value.devicesOpen ||
            state.value.usersOpen ||
            awaitingPermission ||
            state.value.phase != ServicePhase.Account ||
            !administrator ||
            !current.account.admin ||
            action.expectedRevision != target.node.revision ||
            target.node.status == "retired"
        ) {
            return
        }
        // Allowed moves: draft or withdrawn to published (only with canPublish), published to
        // withdrawn, and any non-retired status to retired.
        val permitted =
            when (action.status) {
                "published" ->
                    target.canPublish && target.node.status in setOf("draft", "withdrawn")
                "withdrawn" -> target.node.status == "published"
                "retired" -> true
                else -> false
            }
        if (!permitted) return
        // Drop pending operations for the same node that targeted a different change.
        nodeOperations.keys.removeAll { it.nodeId == action.nodeId && it != action }
        // No room to track another pending operation.
        if (nodeOperations.size >= 128 && action !in nodeOperations) {
            // With 128 ids pending for other actions, a new action is refused instead of evicting
            // one.
            mutable.update { it.copy(errorCode = "node_operation_unknown") }
            return
        }
        val operation = nodeOperations.getOrPut(action) { UUID.randomUUID().toString() }
        val epoch = begin(ServicePhase.Account, cancelPrevious = false, preserveNodes = true)
        changingNode = action
        task =
            scope.launch {
                var changed = false
                try {
                    // A session whose expiresAt equals now already counts as expired.
                    if (!now().isBefore(current.expiresAt)) {
                        throw ServiceException("unauthorized")
                    }
                    val node =
                        api!!.setNodeStatus(
                            current.token,
                            action.nodeId,
                            operation,
                            action.status,
                            action.expectedRevision,
                        )
                    // The response must name the same node with a newer revision; for example,
                    // expectedRevision 4 answered with revision 4 is rejected.
                    if (node.id != action.nodeId || node.revision <= action.expectedRevision) {
                        throw ServiceException("invalid_response")
                    }
                    // A cancelled coroutine stops here before it touches state.
                    currentCoroutineContext().ensureActive()
                    if (epoch == generation) {
                        changed = true
                        // Success settles the operation, so its id is dropped.
                        nodeOperations.remove(action)
                        mutable.update { value ->
                            value.copy(
                                adminNodes =
                                    value.adminNodes.map {
                                        if (it.node.id == node.id) {
                                            ServiceAdminNode(node, 0L, false)
                                        } else {
                                            it
                                        }
                                    },
                                nodes = value.nodes.filter { it.id != node.id },
                                noticeCode = "node_status_changed",
                            )
                        }
                        refreshCurrent(epoch)
                    }
                } catch (_: CancellationException) {
                    // Cancelled: nothing is reported.
                } catch (exception: Exception) {
                    // A superseded run reports nothing, though finally still calls finish.
                    if (epoch != generation) return@launch
                    var code = code(exception)
                    if (code == "unauthorized") {
                        try {
                            // If expiring the session fails, that failure's code is reported
                            // instead.
                            expire(epoch)
                        } catch (failure: Exception) {
                            code = code(failure)
                        }
                    } else if (
                        code in setOf("conflict", "forbidden", "not_found", "invalid_request")
                    ) {
                        // These codes mean the service rejected the request, so a later attempt
                        // gets a fresh id. A refresh failure is ignored, but cancellation is
                        // rethrown.
                        nodeOperations.remove(action)
                        try {
                            refreshCurrent(epoch)
                        } catch (_: CancellationException) {
                            throw CancellationException()
                        } catch (_: Exception) {
                        }
                        if (code == "conflict") code = "node_status_conflict"
                    } else if (!changed) {
                        // The request may or may not have been applied by the service.
                        code = "node_operation_unknown"
                    }
                    if (epoch == generation) {
                        mutable.update { it.copy(errorCode = code) }
                    }
                } finally {
                    // changingNode is cleared only for the current run, while finish runs for
                    // every epoch.
                    if (epoch == generation) {
                        changingNode = null
                    }
                    finish(epoch)
                }
            }
    }

    /*
     * Drives the devices and users panels through one shared management slot. Each open bumps
     * managementGeneration, cancels the previous managementTask, resets the panel fields in mutable
     * and launches a fetch that captures the session and the account generation. A fetched result is
     * written only if the management counter, the account generation and the session token all still
     * match what was captured, so a later close or open silently drops it. Close calls bump the
     * counter and cancel the task before clearing state. Unauthorized or forbidden failures pass the
     * captured generation to expire before the panel is shut.
     */
    // Opens and closes the devices and users management screens and loads their data
    // in the background, discarding stale results.
    /**
     * Automatic refresh is cancelled before any guard, so even a refused open stops it; a null
     * session, an open audit, a busy flag, a running management load, a pending permission or a
     * phase other than Account makes the call a no-op.
     */
    fun openDevices() {
        cancelAutomaticRefresh()
        val captured = session ?: return
        if (state.value.auditOpen || state.value.busy || state.value.managementBusy || awaitingPermission || state.value.phase != ServicePhase.Account) return
        val expectedGeneration = generation
        // The pre-increment gives this load its own ticket: with the counter at 4 this load holds
        // 5, and any later open or close moves it to 6, making this load's result stale.
        val management = ++managementGeneration
        managementTask?.cancel()
        // Clearing devices and setting managementBusy before launch means the panel shows loading
        // rather than a previous list.
        mutable.update {
            it.copy(
                errorCode = null,
                devicesOpen = true,
                usersOpen = false,
                selectedUserId = null,
                ownDevices = null,
                ownDeviceId = null,
                managementBusy = true,
            )
        }
        managementTask = scope.launch {
            try {
                // A missing api is raised as a ServiceException with code unsupported, so it
                // reaches the same error path as a server failure.
                val devices = api?.devices(captured.token) ?: throw ServiceException("unsupported")
                // Checking for cancellation between suspending steps stops a closed panel from
                // going on to load the own device id.
                currentCoroutineContext().ensureActive()
                val ownId = loadOwnDeviceId(captured, devices)
                currentCoroutineContext().ensureActive()
                // A failed check means a newer open, a close, or a new account or session took
                // over; the result is dropped and managementBusy is left to whichever call
                // superseded this one.
                if (management != managementGeneration || generation != expectedGeneration || session?.token != captured.token) return@launch
                mutable.update {
                    it.copy(
                        ownDevices = devices,
                        ownDeviceId = ownId,
                        managementBusy = false,
                    )
                }
            } catch (fault: CancellationException) {
                // Cancelled by a newer request; the state is left to it.
            } catch (fault: Exception) {
                // Only the current ticket may report a failure; a stale one is ignored.
                if (management != managementGeneration) return@launch
                // expire runs only while the captured account and token are still current, and any
                // exception it throws is swallowed, so the panel still receives its error.
                if (fault is ServiceException && fault.code in setOf("unauthorized", "forbidden")) {
                    if (expectedGeneration == generation && session?.token == captured.token) {
                        try {
                            expire(expectedGeneration)
                        } catch (ignored: Exception) {
                        }
                    }
                    // If the token changed, for example through expire, the new session owns the
                    // state and nothing more is written.
                    if (session?.token != captured.token) return@launch
                    mutable.update {
                        it.copy(
                            devicesOpen = false,
                            ownDevices = null,
                            ownDeviceId = null,
                        )
                    }
                }
                // Reached by every failure from the current ticket; for an auth failure the panel
                // has already been closed above.
                mutable.update { it.copy(errorCode = code(fault), managementBusy = false) }
            }
        }
    }

    /**
     * Returning when the panel is closed matters because the slot is shared: bumping the counter
     * here would cancel a users load.
     */
    fun closeDevices() {
        if (!state.value.devicesOpen) return
        // Bumping the ticket before cancelling makes a task already past its last suspension point
        // fail its check instead of refilling the closed panel.
        managementGeneration++
        managementTask?.cancel()
        managementTask = null
        mutable.update {
            it.copy(
                devicesOpen = false,
                ownDevices = null,
                ownDeviceId = null,
                managementBusy = false,
            )
        }
    }

    fun openUsers() {
        cancelAutomaticRefresh()
        val captured = session ?: return
        // Same guards as openDevices, plus both the coordinator's administrator flag and the
        // session account's admin flag must be set.
        if (state.value.auditOpen || state.value.busy || state.value.managementBusy || awaitingPermission || state.value.phase != ServicePhase.Account || !administrator || !captured.account.admin) return
        val expectedGeneration = generation
        val management = ++managementGeneration
        managementTask?.cancel()
        mutable.update {
            it.copy(
                errorCode = null,
                devicesOpen = false,
                usersOpen = true,
                selectedUserId = null,
                adminAccounts = emptyList(),
                managementBusy = true,
            )
        }
        managementTask = scope.launch {
            try {
                val accounts = api?.adminAccounts(captured.token) ?: throw ServiceException("unsupported")
                ensureActive()
                // Same three-way freshness check as the devices load; a stale result is dropped
                // without touching managementBusy.
                if (management == managementGeneration && generation == expectedGeneration && session?.token == captured.token) {
                    mutable.update {
                        it.copy(
                            adminAccounts = accounts,
                            managementBusy = false,
                        )
                    }
                }
            } catch (fault: CancellationException) {
                // Cancelled by a newer request; the state is left to it.
            } catch (fault: Exception) {
                if (management != managementGeneration) return@launch
                if (fault is ServiceException && fault.code in setOf("unauthorized", "forbidden")) {
                    if (expectedGeneration == generation && session?.token == captured.token) {
                        try {
                            expire(expectedGeneration)
                        } catch (ignored: Exception) {
                        }
                    }
                    // A replaced session owns the state; otherwise the users panel is shut and its
                    // lists cleared before the error is shown.
                    if (session?.token != captured.token) return@launch
                    mutable.update {
                        it.copy(
                            usersOpen = false,
                            selectedUserId = null,
                            adminAccounts = emptyList(),
                        )
                    }
                }
                mutable.update { it.copy(errorCode = code(fault), managementBusy = false) }
            }
        }
    }

    fun closeUsers() {
        // Like closeDevices, returning early keeps a devices load in the shared slot from being
        // cancelled.
        if (!state.value.usersOpen) return
        managementGeneration++
        managementTask?.cancel()
        managementTask = null
        mutable.update {
            it.copy(
                usersOpen = false,
                selectedUserId = null,
                adminAccounts = emptyList(),
                managementBusy = false,
            )
        }
    }

    /*
     * Drives the admin user-management and audit panels of an account screen by publishing immutable
     * ServiceUiState snapshots through a StateFlow and launching API calls in the supplied scope. Each
     * kind of request bumps its own generation counter and cancels its previous Job before launching.
     * After suspending, each coroutine compares its captured generation, the session generation and
     * the session token, so a late reply from a superseded request is dropped instead of overwriting
     * newer state. Opening the audit view first tears down management and device state, and
     * refreshAudit resets the seen-cursor set before loading the first page with an empty cursor.
     */
    /**
     * Runs only with the users panel open, the audit panel closed and nothing busy, and only when
     * both this coordinator and the session account are admin; the id must match exactly one entry
     * in adminAccounts, so an unknown or duplicated id does nothing.
     */
    fun selectUser(id: String) {
        val active = session ?: return
        val current = state.value
        if (
            current.auditOpen ||
            !current.usersOpen ||
            current.managementBusy ||
            current.busy ||
            !administrator ||
            !active.account.admin
        ) {
            return
        }
        val account = current.adminAccounts.singleOrNull { it.account.id == id } ?: return
        // Captured before launching so the coroutine can tell whether the session was replaced
        // while the request was pending.
        val expectedGeneration = generation
        managementGeneration += 1
        val requestGeneration = managementGeneration
        // With the counter bump this makes only the latest selection count: selecting A and then B
        // gives A generation 1 and B generation 2, so A's late reply fails the check below.
        managementTask?.cancel()
        // Devices are cleared so the previous user's list is not shown under the new selection
        // while loading.
        mutable.update {
            it.copy(
                managementBusy = true,
                errorCode = null,
                selectedUserId = id,
                selectedAccountDevices = null,
            )
        }
        managementTask = scope.launch {
            try {
                // A null api surfaces as ServiceException "unsupported" and goes through the
                // generic failure branch below.
                val devices: ServiceDevices = api?.adminAccountDevices(active.token, id)
                    ?: throw ServiceException("unsupported")
                // Throws CancellationException if the task was cancelled during the call; the
                // first catch below ends the coroutine quietly.
                ensureActive()
                if (
                    requestGeneration != managementGeneration ||
                    generation != expectedGeneration ||
                    session?.token != active.token
                ) return@launch
                // The page is accepted only when its revision matches the one seen at selection,
                // e.g. selected revision 4 and page revision 4 shows the devices, while page
                // revision 5 reloads the account list and reports a conflict.
                if (devices.revision == account.revision) {
                    // Re-read after the suspension because adminAccounts may have been replaced in
                    // the meantime.
                    val accountStillCurrent = state.value.adminAccounts.any {
                        it.account.id == id && it.revision == account.revision
                    }
                    if (accountStillCurrent) {
                        mutable.update {
                            it.copy(
                                managementBusy = false,
                                selectedAccountDevices = devices,
                            )
                        }
                    }
                } else {
                    // api is non-null here because the first call would otherwise have thrown; the
                    // fresh list lets the UI show the newer revision next to the conflict code.
                    val accounts: List<ServiceAdminAccount> = api.adminAccounts(active.token)
                    ensureActive()
                    if (requestGeneration == managementGeneration) {
                        mutable.update {
                            it.copy(
                                managementBusy = false,
                                errorCode = "management_conflict",
                                adminAccounts = accounts,
                            )
                        }
                    }
                }
            } catch (failure: CancellationException) {
                // Caught before Exception so that cancellation never reaches the error-reporting
                // branch.
                return@launch
            } catch (failure: Exception) {
                // A failure from a superseded request must not overwrite the state of the newer
                // one.
                if (requestGeneration != managementGeneration) return@launch
                if (
                    failure is ServiceException &&
                    failure.code in setOf("unauthorized", "forbidden")
                ) {
                    // The session is expired only if the failing request used the current session,
                    // so a failure from an older session cannot end a newer one.
                    if (generation == expectedGeneration && session?.token == active.token) {
                        // A failed expiry keeps the original failure as the reported error.
                        try {
                            expire(expectedGeneration)
                        } catch (ignored: Exception) {
                        }
                    }
                    if (session?.token != active.token) return@launch
                    // Closes the users panel and drops the loaded admin data once access is
                    // refused.
                    mutable.update {
                        it.copy(
                            usersOpen = false,
                            selectedUserId = null,
                            adminAccounts = emptyList(),
                            selectedAccountDevices = null,
                        )
                    }
                }
                // Reached for every non-stale failure, auth failures included; code turns the
                // exception into the stored error string.
                mutable.update {
                    it.copy(
                        managementBusy = false,
                        errorCode = code(failure),
                    )
                }
            }
        }
    }

    /**
     * Bumping the generation also discards a result or error whose coroutine is already past its
     * last cancellation point.
     */
    fun backUsers() {
        managementGeneration += 1
        managementTask?.cancel()
        managementTask = null
        mutable.update {
            it.copy(
                managementBusy = false,
                errorCode = null,
                selectedUserId = null,
                selectedAccountDevices = null,
            )
        }
    }

    /**
     * Reloads whichever panel is visible; devices is tested before users, and the audit panel is
     * left to refreshAudit.
     */
    fun refreshManagement() {
        val current = state.value
        when {
            current.auditOpen -> Unit
            current.devicesOpen -> openDevices()
            // selectUser rejects the call while managementBusy is set, so a refresh during a load
            // does nothing.
            current.usersOpen && current.selectedUserId != null -> selectUser(current.selectedUserId)
            current.usersOpen -> openUsers()
        }
    }
    /**
     * Automatic refresh is cancelled before any guard runs, so it stops even when opening is
     * refused.
     */
    fun openAudit() {
        cancelAutomaticRefresh()
        val active = session ?: return
        val current = state.value
        if (
            current.auditOpen ||
            current.busy ||
            current.managementBusy ||
            awaitingPermission ||
            current.phase != ServicePhase.Account ||
            !administrator ||
            !active.account.admin
        ) return
        // Both the audit and the management work are invalidated, so no in-flight reply can write
        // into the newly opened audit view.
        auditGeneration += 1
        auditTask?.cancel()
        auditTask = null
        auditSeenCursors.clear()
        managementGeneration += 1
        managementTask?.cancel()
        managementTask = null
        cancelManaged()
        mutable.update {
            it.copy(
                devicesOpen = false,
                usersOpen = false,
                selectedUserId = null,
                adminAccounts = emptyList(),
                selectedAccountDevices = null,
                managementBusy = false,
                auditOpen = true,
                auditEntries = emptyList(),
                auditNextCursor = null,
                auditBusy = false,
                auditLoadingMore = false,
                auditErrorCode = null,
                auditLimitReached = false,
            )
        }
        // Performs the first-page load, re-checking session state and expiry under its own guards.
        refreshAudit()
    }
    fun closeAudit() {
        if (state.value.auditOpen) closeAuditState()
    }

    /**
     * The generation bump invalidates a page load still in flight, even if cancellation arrives
     * late.
     */
    private fun closeAuditState() {
        auditGeneration += 1
        auditTask?.cancel()
        auditTask = null
        auditSeenCursors.clear()
        mutable.update {
            it.copy(
                auditOpen = false,
                auditEntries = emptyList(),
                auditNextCursor = null,
                auditBusy = false,
                auditLoadingMore = false,
                auditErrorCode = null,
                auditLimitReached = false,
            )
        }
    }
    /**
     * Reloads the audit from its first page; it is refused once the session is no longer strictly
     * before expiresAt.
     */
    fun refreshAudit() {
        val active = session ?: return
        val current = state.value
        if (
            !current.auditOpen ||
            current.phase != ServicePhase.Account ||
            current.busy ||
            !administrator ||
            !active.account.admin ||
            !now().isBefore(active.expiresAt)
        ) return
        auditGeneration += 1
        auditTask?.cancel()
        auditSeenCursors.clear()
        // The empty string is the first-page cursor passed below, so it is recorded as already
        // requested.
        auditSeenCursors.add("")
        val requestGeneration = auditGeneration
        val expectedGeneration = generation
        // Existing entries are not cleared here; only the busy, error and truncation flags are
        // reset.
        mutable.update {
            it.copy(
                auditBusy = true,
                auditLoadingMore = false,
                auditErrorCode = null,
                auditLimitReached = false,
            )
        }
        auditTask = scope.launch { runAuditPage(active, expectedGeneration, requestGeneration, "", append = false) }
    }

    /**
     * Loads the next audit page and appends it, if an admin audit view with a
     * next cursor is open and idle and the session has not expired.
     */
    fun loadMoreAudit() {
        // Without a session there is nothing to page, so the call does nothing.
        val active = session ?: return
        val cursor = state.value.auditNextCursor
        // Every condition must pass: a next cursor exists, the admin audit view is open and idle,
        // the phase is Account, the coordinator is an administrator, the account is an admin, and
        // the current time is before the session expiry.
        if (cursor == null || !state.value.auditOpen || state.value.auditBusy ||
            state.value.auditLoadingMore || state.value.auditLimitReached ||
            state.value.phase != ServicePhase.Account || state.value.busy ||
            !administrator || !active.account.admin || !now().isBefore(active.expiresAt)
        ) {
            return
        }
        // The counter is raised before the old job is cancelled. For example, 3 becomes 4, the new
        // job gets epoch 4, and any late result tagged 3 no longer matches.
        auditGeneration += 1
        auditTask?.cancel()
        val epoch = auditGeneration
        // The session generation is captured now so the page can later be tied to the session that
        // requested it.
        val sessionGeneration = generation
        // The flag is set before launching, so a second call made before this job finishes is
        // stopped by the auditLoadingMore check.
        mutable.update { it.copy(auditLoadingMore = true, auditErrorCode = null) }
        // The job is kept so the next call can cancel it.
        auditTask = scope.launch {
            runAuditPage(active, sessionGeneration, epoch, cursor, append = true)
        }
    }

    /*
     * Keeps a service session's UI state in a StateFlow and loads admin audit log pages into it.
     * runAuditPage sends the session token, checks the session's expiry before and after the request,
     * and drops the result if the generation, audit epoch, token or account has changed. It then
     * checks the page and its continuation cursor and merges the new rows into state. Cursors accepted
     * during an epoch are kept in auditSeenCursors so that a repeated cursor is rejected.
     */
    private suspend fun runAuditPage(
        active: ServiceSession,
        sessionGeneration: Long,
        epoch: Long,
        cursor: String,
        append: Boolean,
    ) {
        // All four must still match, so a late response from an older session, token, account or
        // epoch is dropped.
        fun isCurrent(): Boolean = sessionGeneration == generation &&
            epoch == auditGeneration &&
            session?.token == active.token &&
            session?.account?.id == active.account.id
        try {
            // Expiry is checked again after the request because the wait may pass expiresAt.
            if (!now().isBefore(active.expiresAt)) throw ServiceException("unauthorized")
            val adminApi = api ?: throw ServiceException("unsupported")
            val page = adminApi.adminAudit(active.token, cursor, AUDIT_PAGE)
            // Throws CancellationException if the coroutine was cancelled during the request.
            currentCoroutineContext().ensureActive()
            if (!now().isBefore(active.expiresAt)) throw ServiceException("unauthorized")
            // Neither cursor nor rows are retained without the admin-active epoch.
            if (!isCurrent() || !state.value.auditOpen || !administrator || !active.account.admin) {
                return
            }
            if (page.events.size > AUDIT_PAGE) throw ServiceException("invalid_response")
            // A continuation must be a bounded opaque server token.
            page.nextCursor?.let {
                if (it.length > 4096 || it.any(Character::isISOControl)) {
                    throw ServiceException("invalid_response")
                }
            }
            // An empty cursor counts as the end of the log.
            val next = page.nextCursor?.takeIf { it.isNotEmpty() }
            // For example, cursor "a" answered with next "a", or any cursor already seen, is
            // rejected.
            if (next != null && (next == cursor || !auditSeenCursors.add(next))) {
                throw ServiceException("invalid_response")
            }
            val existing = if (append) state.value.auditEntries else emptyList()
            // Suppress only the duplicate produced by interleaved inserts across pages.
            val seen = existing.mapTo(mutableSetOf()) { it.id }
            // seen.add returns false for known ids, so repeats within this page are dropped as
            // well.
            val fresh = page.events.filter { seen.add(it.id) }
            // For example, 1990 retained plus 20 fresh is 2010, above 2000, so nothing is merged
            // and the log is marked exhausted.
            if (append && existing.size + fresh.size > MAX_AUDIT_EVENTS) {
                mutable.update { it.copy(auditErrorCode = null, auditLimitReached = true) }
                return
            }
            val entries = existing + fresh
            // Never allocate a cursor fetch beyond the finite retained set.
            val exhausted = append && entries.size >= MAX_AUDIT_EVENTS && next != null
            mutable.update {
                it.copy(
                    auditEntries = entries,
                    auditNextCursor = next,
                    auditErrorCode = null,
                    auditLimitReached = exhausted,
                )
            }
        } catch (failure: CancellationException) {
            // A cancelled read ends quietly; the loading flags are still reset below.
            return
        } catch (failure: Exception) {
            // Only a current read with the audit panel open reports its failure.
            if (!isCurrent() || !state.value.auditOpen) return
            val message = code(failure)
            // Auth codes go to expire; if expire throws, its own code becomes auditError.
            if (message in setOf("unauthorized", "forbidden", "admin_required")) {
                try {
                    expire(sessionGeneration)
                } catch (expiry: Exception) {
                    mutable.update { it.copy(auditErrorCode = code(expiry)) }
                }
            } else {
                mutable.update { it.copy(auditErrorCode = message) }
            }
        } finally {
            // A stale read leaves the loading flags to the read that replaced it.
            if (isCurrent()) {
                mutable.update { it.copy(auditBusy = false, auditLoadingMore = false) }
            }
        }
    }


    /*
     * Checks administrative account changes and device revocations against the current UI state and
     * the signed-in session, then passes them to mutateManagement. Both methods read state.value
     * repeatedly and need a session to be set first. Each compares expectedRevision with both the
     * account list and the device preview, and quietly drops any action that fails a check. Each
     * builds a colon-joined key from the action's fields and supplies an operation lambda that
     * calls the API with the operation id it is given.
     */
    fun changeAccount(action: ServiceAction.ChangeAccount) {
        val activeSession = session ?: return
        val managed = state.value.adminAccounts
            .singleOrNull { entry -> entry.account.id == action.accountId }
        // An admin may change their own account only when removing their own admin role. With own
        // id 7, kind "limit" on 7 is rejected, while kind "role" with admin false passes this
        // clause.
        val mutationAllowed = managed != null &&
            !state.value.auditOpen &&
            !state.value.busy &&
            !state.value.managementBusy &&
            state.value.usersOpen &&
            state.value.selectedUserId == action.accountId &&
            administrator &&
            activeSession.account.admin &&
            (action.accountId != activeSession.account.id ||
                (action.kind == "role" && !action.admin)) &&
            managed.revision == action.expectedRevision
        if (!mutationAllowed) return
        val preview = state.value.selectedAccountDevices
        // The device preview must carry the same revision. A null preview gives null, which never
        // equals the expected revision, so the action is dropped.
        if (preview?.revision != action.expectedRevision) return
        // Only these five change kinds reach the API. Any other string stops here.
        if (action.kind !in setOf("extend", "limit", "block", "grant", "role")) return
        mutateManagement(
            key = "account:${action.accountId}:${action.expectedRevision}:" +
                "${action.kind}:${action.devices}:${action.days}:" +
                "${action.lifetime}:${action.admin}",
            afterSuccess = { expectedGeneration ->
                changeAccountRefresh(action, activeSession, expectedGeneration)
            },
            operation = { operationId ->
                api!!.changeAccount(
                    token = activeSession.token,
                    accountId = action.accountId,
                    operationId = operationId,
                    expectedRevision = action.expectedRevision,
                    kind = action.kind,
                    devices = action.devices,
                    days = action.days,
                    lifetime = action.lifetime,
                    admin = action.admin,
                ).also { receipt ->
                    if (receipt.account.id != action.accountId ||
                        receipt.revision <= action.expectedRevision
                    ) {
                        throw ServiceException("invalid_response")
                    }
                }
            },
        )
    }

    /**
     * Slot must be in 0 to 4, and the id must be non-blank, before anything else is checked.
     */
    fun revokeDevice(action: ServiceAction.RevokeDevice) {
        val activeSession = session ?: return
        if (state.value.auditOpen ||
            state.value.busy ||
            state.value.managementBusy ||
            action.slot !in 0 until 5 ||
            action.deviceId.isBlank()
        ) return
        // A non-null accountId selects the admin path, which forbids the admin's own account. The
        // own-device path only needs devicesOpen.
        val administrative = action.accountId != null
        if ((!administrative && !state.value.devicesOpen) ||
            (administrative &&
                (!state.value.usersOpen ||
                    state.value.selectedUserId != action.accountId ||
                    !administrator ||
                    !activeSession.account.admin ||
                    action.accountId == activeSession.account.id))
        ) {
            return
        }
        val preview = if (administrative) {
            state.value.selectedAccountDevices
        } else {
            state.value.ownDevices
        } ?: return
        val currentSlot = preview.slots.getOrNull(action.slot) ?: return
        // On the own-device path this is the preview revision itself, so only the
        // preview-versus-action comparison can fail there.
        val targetRevision = if (administrative) {
            state.value.adminAccounts
                .singleOrNull { it.account.id == action.accountId }
                ?.revision ?: return
        } else {
            preview.revision
        }
        if (preview.revision != action.expectedRevision ||
            targetRevision != action.expectedRevision ||
            currentSlot.deviceId != action.deviceId ||
            currentSlot.publicKey.isBlank()
        ) return
        // Only revoking the device this client runs on passes disconnectAfter as true. Every
        // other revocation passes false.
        val thisDevice = !administrative &&
            action.deviceId == state.value.ownDeviceId
        mutateManagement(
            key = "revoke:${action.accountId.orEmpty()}:${action.expectedRevision}:" +
                "${action.slot}:${action.deviceId}",
            disconnectAfter = thisDevice,
            operation = { operationId ->
                revokeDeviceReceipt(operationId, !administrative, activeSession, action)
            },
        )
    }

    /*
     * Refreshes the active session's admin role after a matching account change.
     */
    private suspend fun changeAccountRefresh(
        action: ServiceAction.ChangeAccount,
        active: ServiceSession,
        expectedGeneration: Long,
    ) {
        // Other accounts, other kinds, or changes with admin set to true are ignored.
        if (action.accountId == active.account.id && action.kind == "role" && !action.admin) refreshSelfAdminRole(active, expectedGeneration)
    }

    /*
     * Revokes a device through the own-device or account-device endpoint and rejects receipts that do
     * not confirm the request.
     */
    private suspend fun revokeDeviceReceipt(
        operationId: String,
        own: Boolean,
        active: ServiceSession,
        action: ServiceAction.RevokeDevice,
    ) {
        if (own) {
            val receipt = api!!.revokeOwnDevice(active.token, operationId, action.expectedRevision, action.slot, action.deviceId)
            // The revision must exceed expectedRevision; for example, an expected revision of 4 needs a
            // receipt revision of 5 or more.
            if (receipt.deviceId != action.deviceId || receipt.revision <= action.expectedRevision) throw ServiceException("invalid_response")
        } else {
            // Revoking another account's device requires a non-null accountId.
            val receipt = api!!.revokeAccountDevice(active.token, action.accountId!!, operationId, action.expectedRevision, action.slot, action.deviceId)
            // This branch matches the account id rather than the device id.
            if (receipt.account.id != action.accountId || receipt.revision <= action.expectedRevision) throw ServiceException("invalid_response")
        }
    }

    /*
     * Keeps one signed-in session with a generation counter and mirrors its account into a UI state
     * flow. Admin revalidation compares the caller's generation and token with the current ones after
     * every suspension, so a session that changed meanwhile is never overwritten. Store and state
     * writes happen together under a mutex, and failures expire a still-current session before a coded
     * ServiceException is thrown.
     */
    /**
     * Re-reads the signed-in account. A still-matching admin account is saved into the session;
     * any other account expires it. Stale generations or tokens leave everything untouched.
     */
    private suspend fun refreshSelfAdminRole(active: ServiceSession, expectedGeneration: Long) {
        try {
            val service = api ?: throw ServiceException("unsupported")
            val account = service.me(active.token)
            currentCoroutineContext().ensureActive()
            // Re-checked after the network call, which may have suspended while the session
            // changed.
            if (generation != expectedGeneration || session?.token != active.token) return
            // A different account id, or the same id with admin false, expires the session.
            if (account.id != active.account.id || !account.admin) {
                expire(expectedGeneration)
                return
            }
            commits.withLock {
                currentCoroutineContext().ensureActive()
                if (generation != expectedGeneration || session?.token != active.token) return@withLock
                val updated = active.copy(account = account)
                store.save(origin, updated)
                currentCoroutineContext().ensureActive()
                // Checked again after saving so memory and UI are not set to a session that
                // changed during the save.
                if (generation != expectedGeneration || session?.token != active.token) return@withLock
                session = updated
                mutable.update { current ->
                    current.copy(account = account)
                }
            }
        } catch (error: CancellationException) {
            // Rethrown as-is so cancellation is never turned into admin_revalidation_failed.
            throw error
        } catch (error: Exception) {
            currentCoroutineContext().ensureActive()
            if (generation == expectedGeneration && session?.token == active.token) {
                try {
                    expire(expectedGeneration)
                } catch (cleanupError: Exception) {
                    // Preserve the original failure.
                }
            }
            // A null api gives code "unsupported"; any non-ServiceException becomes
            // admin_revalidation_failed.
            throw ServiceException(
                when (error) {
                    is ServiceException -> error.code
                    else -> "admin_revalidation_failed"
                },
            )
        }
    }

    /*
     * Runs account-management actions and the managed-node panel over one shared MutableStateFlow of
     * ServiceUiState. mutateManagement starts one management operation at a time, tagging it with a
     * stable operation id per key, then reloads the admin account list or the own-device list through
     * reloadManagement. Two counters, generation and managementGeneration, along with the session
     * token, are captured when work starts and checked again after each suspension, so results that
     * arrive late are dropped. closeManagedNode bumps both counters and cancels both jobs when a
     * managed step is still busy.
     */
    /**
     * epoch must equal the managementGeneration captured by the caller, or every state write is
     * skipped. The users panel takes priority over the devices panel, and with neither open
     * nothing is loaded.
     */
    suspend fun reloadManagement(active: ServiceSession, epoch: Long) {
        val currentGeneration = generation
        if (state.value.usersOpen) {
            val accounts = api?.adminAccounts(active.token) ?: throw ServiceException("unsupported")
            currentCoroutineContext().ensureActive()
            // The list is dropped if a newer management call started, the outer generation moved,
            // or the session token changed while the request was suspended.
            if (epoch != managementGeneration || generation != currentGeneration || session?.token != active.token) return
            val selectedId = state.value.selectedUserId
            // singleOrNull yields null when the id is missing or appears twice, which then clears
            // the selection.
            val selected = selectedId?.let { id -> accounts.singleOrNull { it.account.id == id } }
            val selectedDevices = selected?.let {
                api.adminAccountDevices(active.token, it.account.id)
            }
            currentCoroutineContext().ensureActive()
            if (epoch != managementGeneration || generation != currentGeneration || session?.token != active.token) return
            val devicesAreCurrent =
                selected != null && selectedDevices != null && selectedDevices.revision == selected.revision
            mutable.update { current ->
                current.copy(
                    adminAccounts = accounts,
                    selectedUserId = selected?.let { selectedId },
                    selectedAccountDevices = selectedDevices.takeIf { devicesAreCurrent },
                    errorCode = if (selected != null && !devicesAreCurrent) "management_conflict"
                    else current.errorCode,
                    managementBusy = false,
                )
            }
            return
        }
        if (!state.value.devicesOpen) return
        val devices = api?.devices(active.token) ?: throw ServiceException("unsupported")
        currentCoroutineContext().ensureActive()
        val deviceId = loadOwnDeviceId(active, devices)
        currentCoroutineContext().ensureActive()
        if (epoch != managementGeneration || generation != currentGeneration || session?.token != active.token) return
        mutable.update {
            it.copy(
                ownDeviceId = deviceId,
                ownDevices = devices,
                managementBusy = false,
            )
        }
    }

    private fun mutateManagement(
        key: String,
        disconnectAfter: Boolean = false,
        afterSuccess: suspend (Long) -> Unit = {},
        operation: suspend (String) -> Unit,
    ) {
        val active = session ?: return
        // Remembered operation ids are capped; a new key beyond the cap is rejected.
        if (managementOperations.size >= 64 && key !in managementOperations) {
            mutable.update { it.copy(errorCode = "management_operation_unknown") }
            return
        }
        val activeGeneration = generation
        val operationId = managementOperations.getOrPut(key) { UUID.randomUUID().toString() }
        // Raising the counter makes an older task's finally block skip clearing managementBusy. If
        // task A captured 3 and this call makes it 4, A sees 3 != 4 and leaves the busy flag and
        // managementTask to the newer task.
        managementGeneration += 1
        val requestGeneration = managementGeneration
        managementTask?.cancel()
        mutable.update { it.copy(errorCode = null, managementBusy = true) }
        managementTask = scope.launch {
            try {
                operation(operationId)
                coroutineContext.ensureActive()
                afterSuccess(activeGeneration)
                if (disconnectAfter) disconnect()
            } catch (error: ManagedLockUnavailableException) {
                coroutineContext.ensureActive()
                if (activeGeneration == generation) {
                    mutable.update { it.copy(errorCode = error.code) }
                }
                return@launch
            } catch (error: ServiceException) {
                coroutineContext.ensureActive()
                if (activeGeneration == generation) {
                    // After a ServiceException the key's id is discarded, so the next call with
                    // that key gets a fresh UUID. After the other failure kinds the id is kept for
                    // reuse.
                    managementOperations.remove(key)
                    mutable.update { it.copy(errorCode = error.code) }
                }
                return@launch
            } catch (error: Exception) {
                coroutineContext.ensureActive()
                if (activeGeneration == generation) {
                    mutable.update { it.copy(errorCode = "unknown_error") }
                }
                return@launch
            } finally {
                if (currentCoroutineContext()[Job] === currentCoroutineContext()[Job]) {
                    // Runs without cancellation, so a cancelled task can still reload and clear
                    // the busy flag while its outer generation is current. Reload failures of any
                    // kind are ignored.
                    withContext(NonCancellable) {
                        if (activeGeneration == generation) {
                            try {
                                reloadManagement(active, requestGeneration)
                            } catch (_: CancellationException) {
                            } catch (_: ServiceException) {
                            } catch (_: Exception) {
                            }
                        }
                        if (requestGeneration == managementGeneration) {
                            mutable.update { it.copy(managementBusy = false) }
                            managementTask = null
                        }
                    }
                }
            }
            // Reached only after success, because every catch branch returns early.
            managementOperations.remove(key)
        }
    }

    fun openManagedNode() {
        cancelAutomaticRefresh()
        // Opening is refused while any other panel or busy flag is set, or unless both this
        // coordinator and the session account are admin in the Account phase.
        if (
            state.value.auditOpen ||
            state.value.busy ||
            state.value.managementBusy ||
            state.value.devicesOpen ||
            state.value.usersOpen ||
            !administrator ||
            session?.account?.admin != true ||
            state.value.phase != ServicePhase.Account
        ) {
            return
        }
        mutable.update {
            it.copy(
                managedOpen = true,
                errorCode = null,
                noticeCode = null,
                managedStep = null,
            )
        }
    }

    fun closeManagedNode() {
        if (!state.value.managedOpen) return
        // Only an in-flight managed step triggers cancellation. Bumping both counters makes any
        // pending reload or error report from the cancelled jobs fail its generation checks.
        if (state.value.managedStep != null && state.value.busy) {
            generation += 1
            task?.cancel()
            task = null
            managementGeneration += 1
            managementTask?.cancel()
            managementTask = null
            cancelManaged()
        }
        // The panel state is always reset and passwordEpoch is incremented, even when no
        // cancellation happened.
        mutable.update {
            it.copy(
                managedOpen = false,
                managedStep = null,
                passwordEpoch = it.passwordEpoch + 1,
            )
        }
    }

    /*
     * Runs one managed-node provisioning request at a time as a coroutine and publishes its progress,
     * trust prompts, summary and errors into a single UI state flow. Each run takes a generation
     * number from begin, and every later write checks that number first, so results from a superseded
     * run are dropped. The session, the task handle and the generation counter are shared between the
     * caller's thread and the launched job. The caller's password array is wiped on every exit path,
     * including early rejection.
     */
    // Provisions a managed node: checks the session, runs the provisioning call,
    // reports progress and results into the UI state, and clears the password afterwards.
    fun provisionManagedNode(action: ServiceAction.ProvisionManagedNode) {
        // Without a session the request is dropped, but the password is still zeroed so no copy
        // outlives the call.
        val active = session ?: return action.password.fill('\u0000')
        if (state.value.auditOpen || !administrator || !active.account.admin ||
            state.value.phase != ServicePhase.Account || state.value.busy || !state.value.managedOpen ||
            awaitingPermission
        ) return action.password.fill('\u0000')
        val managedTrust = state.value.managedTrust
        // A fingerprint is accepted only if it matches the trust prompt shown earlier for the same
        // draft. For example, if trust was stored for fingerprint A with draft D and the user then
        // edits D, sending A fails with host_key_changed.
        if (action.fingerprint != null && state.value.managedPending == null &&
            (managedTrust?.fingerprint != action.fingerprint ||
                managedTrust?.draft != action.draft)
        ) {
            action.password.fill('\u0000')
            mutable.update { it.copy(errorCode = "host_key_changed") }
            return
        }
        val currentGeneration = begin(ServicePhase.Account, cancelPrevious = false, preserveNodes = true)
        mutable.update {
            it.copy(managedStep = ManagedNodeStep.CheckingAccess)
        }
        val job = scope.launch {
            try {
                // A session whose expiresAt is at or before now fails as unauthorized, which the
                // catch below handles by expiring it.
                if (!now().isBefore(active.expiresAt)) throw ServiceException("unauthorized")
                val result = provisionManaged(
                    active, action.draft, action.password, action.fingerprint
                ) { step ->
                    if (currentGeneration == generation) {
                        mutable.update { it.copy(managedStep = step) }
                    }
                }
                ensureActive()
                // A result is discarded if another run started or the session token changed while
                // provisioning was suspended.
                if (currentGeneration != generation || session?.token != active.token) return@launch
                when (result) {
                    is ManagedNodeResult.NeedsAutomaticTrust ->
                        throw ServiceException("invalid_response")
                    is ManagedNodeResult.NeedsTrust -> mutable.update {
                        it.copy(managedTrust = result.trust, managedPending = null, managedStep = null)
                    }
                    is ManagedNodeResult.Complete -> {
                        mutable.update {
                            it.copy(
                                managedPending = result.summary,
                                managedTrust = null,
                                managedStep = ManagedNodeStep.Complete
                            )
                        }
                        // Only a completed run refreshes; trust prompts wait for the user to
                        // resend with a fingerprint.
                        refreshCurrent(currentGeneration)
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation ends the job quietly; the finally block still cleans up.
            } catch (e: Exception) {
                if (currentGeneration != generation) return@launch
                val code = code(e)
                // Auth failures expire the session; any other failure reloads the pending summary
                // so the panel reflects server state.
                if (code == "unauthorized" || code == "forbidden") {
                    try {
                        expire(currentGeneration)
                    } catch (e: Exception) {
                        // The error is still shown below.
                    }
                } else {
                    try {
                        val pending = loadManagedPending(active)
                        ensureActive()
                        if (currentGeneration == generation) {
                            mutable.update { it.copy(managedPending = pending) }
                        }
                    } catch (e: CancellationException) {
                        throw CancellationException()
                    } catch (e: Exception) {
                        // The error is still shown below.
                    }
                }
                // Checked again because expire or the pending load may have suspended while a
                // newer run began.
                if (currentGeneration != generation) return@launch
                mutable.update { it.copy(errorCode = code, managedStep = null) }
            } finally {
                action.password.fill('\u0000')
                finish(currentGeneration)
            }
        }
        // Wipes the password even if the job is cancelled before its body runs, when the finally
        // block never executes.
        job.invokeOnCompletion { action.password.fill('\u0000') }
        task = job
    }

    /**
     * Runs automatic provisioning of a managed node as one background job on the given scope and
     * publishes every outcome through a single state flow. The password array passed in is zeroed on
     * every path: rejection up front, completion, failure or cancellation.
     */
    /**
     * Provisioning starts only when all of these hold: there is a session, the user is an
     * administrator both locally and on the account, the phase is Account, nothing is busy, the
     * managed panel is open, the audit view is closed and awaitingPermission is false. Otherwise
     * the method returns silently after zeroing the password.
     */
    fun provisionManagedNodeAutomatically(action: ServiceAction.ProvisionManagedNodeAutomatically) {
        val active = session
        if (active == null || state.value.auditOpen || !administrator || !active.account.admin ||
            state.value.phase != ServicePhase.Account || state.value.busy || !state.value.managedOpen ||
            awaitingPermission
        ) {
            // The secret is wiped even on rejection, because no job is launched that would clear
            // it later.
            action.password.fill('\u0000')
            return
        }
        val trust = state.value.managedAutomaticTrust
        val pending = state.value.managedPending
        val fingerprint = action.fingerprint
        // A given fingerprint must match the automatic trust offered for the same target.
        if (fingerprint != null && pending == null &&
            (trust == null || trust.fingerprint != fingerprint || trust.target != action.target)
        ) {
            action.password.fill('\u0000')
            mutable.update { it.copy(errorCode = "host_key_changed") }
            return
        }
        // A pending node for another target blocks a new provisioning.
        if (pending != null && pending.draft.target != action.target) {
            action.password.fill('\u0000')
            mutable.update { it.copy(errorCode = "conflict") }
            return
        }
        // begin yields the epoch this job carries, and every later write compares it with
        // generation.
        val epoch = begin(ServicePhase.Account, cancelPrevious = false, preserveNodes = true)
        mutable.update { it.copy(managedStep = ManagedNodeStep.CheckingAccess) }
        val job = scope.launch {
            try {
                // A session whose expiry is now or earlier fails before any provisioning work and
                // takes the unauthorized branch in the catch below.
                if (!now().isBefore(active.expiresAt)) throw ServiceException("unauthorized")
                val result = provisionManagedAutomatically(
                    active,
                    action.target,
                    action.password,
                    action.fingerprint,
                ) { step ->
                    if (epoch == generation) {
                        // Progress callbacks can arrive after generation has moved on, and the
                        // check above drops those steps.
                        mutable.update { it.copy(managedStep = step) }
                    }
                }
                // Throws if the job was cancelled while provisioning ran, so a cancelled task
                // never applies its result.
                ensureActive()
                // Ignore results that belong to an outdated task or session.
                if (epoch != generation || session?.token != active.token) return@launch
                when (result) {
                    is ManagedNodeResult.NeedsTrust -> mutable.update {
                        it.copy(
                            managedTrust = result.trust,
                            managedAutomaticTrust = null,
                            managedStep = null,
                        )
                    }
                    is ManagedNodeResult.NeedsAutomaticTrust -> mutable.update {
                        it.copy(
                            managedTrust = null,
                            managedAutomaticTrust = result.trust,
                            managedStep = null,
                        )
                    }
                    is ManagedNodeResult.Complete -> {
                        mutable.update {
                            it.copy(
                                managedPending = result.summary,
                                managedTrust = null,
                                managedAutomaticTrust = null,
                                managedStep = ManagedNodeStep.Complete,
                            )
                        }
                        refreshCurrent(epoch)
                    }
                }
            } catch (cancelled: CancellationException) {
                // Cancellation ends the task without an error.
            } catch (e: Exception) {
                if (epoch != generation) return@launch
                val reason = code(e)
                // Authorization failures go to expire instead of reloading the pending node. A
                // failure inside expire is swallowed so that the error below is still recorded.
                if (reason == "unauthorized" || reason == "forbidden") {
                    try {
                        expire(epoch)
                    } catch (ignored: Exception) {
                    }
                } else {
                    // Reload the pending node so the state reflects what the server kept.
                    try {
                        val summary = loadManagedPending(active)
                        ensureActive()
                        if (epoch == generation) {
                            mutable.update { it.copy(managedPending = summary) }
                        }
                    } catch (cancelled: CancellationException) {
                        // A new CancellationException is thrown so the job still stops, rather
                        // than letting the generic catch below swallow the cancellation.
                        throw CancellationException()
                    } catch (ignored: Exception) {
                    }
                }
                // Checked again because generation may have moved during the reload or expire.
                if (epoch == generation) {
                    mutable.update { it.copy(errorCode = reason, managedStep = null) }
                }
            } finally {
                // Runs on every exit from the body, including the early return for stale results,
                // so finish always receives this job's epoch.
                action.password.fill('\u0000')
                finish(epoch)
            }
        }
        // This second wipe covers a job cancelled before its body starts, in which case the
        // finally block never runs.
        job.invokeOnCompletion { action.password.fill('\u0000') }
        task = job
    }

    /*
     * Coordinates two actions on the current session. finishManagedNode checks the UI state, takes an
     * epoch from begin and launches a job that calls finishManaged; on success it clears the
     * managed-node fields, on failure it records an error code, and in every case it hands the epoch
     * back to finish. requestConnection checks the session, account and chosen node synchronously,
     * then stores a new PermissionRequest and returns its id. Both read the shared session and state
     * flow, and both return early with no side effects when a check fails.
     */
    fun finishManagedNode() {
        val current = session ?: return
        // Refused while another panel or job is active, or unless both this coordinator and the
        // session account are admin.
        if (state.value.auditOpen || state.value.busy || !administrator || !current.account.admin) return
        if (state.value.managedPending?.phase != ManagedNodePhase.Activated) return
        val epoch = begin(ServicePhase.Account, cancelPrevious = false, preserveNodes = true)
        task = scope.launch {
            try {
                finishManaged(current)
                // Throws if the job was cancelled while finishManaged ran, so a cancelled job
                // never clears the managed fields.
                ensureActive()
                // Results are written only while epoch still equals generation, so a stale job
                // leaves newer state alone.
                if (epoch == generation) {
                    mutable.update {
                        it.copy(
                            managedOpen = false,
                            managedPending = null,
                        )
                    }
                }
            } catch (_: CancellationException) {
                // Cancellation ends the job quietly; the epoch is still released below.
            } catch (error: Exception) {
                if (epoch == generation) {
                    mutable.update {
                        it.copy(errorCode = code(error))
                    }
                }
            } finally {
                // Runs on success, cancellation and failure alike, so the epoch is always
                // released.
                finish(epoch)
            }
        }
    }

    fun requestConnection(nodeId: String): String? {
        val current = session ?: return null
        // singleOrNull yields null when no node or more than one node has this id, so duplicate
        // ids are refused.
        val node = state.value.nodes.singleOrNull { it.id == nodeId } ?: return null
        // The expiry check is inclusive: a session whose expiresAt equals now is refused.
        if (state.value.auditOpen || state.value.busy || state.value.managementBusy || state.value.devicesOpen || state.value.usersOpen ||
            state.value.phase != ServicePhase.Account ||
            current.account.status != "approved" ||
            !now().isBefore(current.expiresAt) ||
            state.value.account?.status != "approved" ||
            !node.available ||
            node.status != "published"
        ) return null
        cancelAutomaticRefresh()
        val request = PermissionRequest(UUID.randomUUID().toString(), current.token, node, now())
        // Replaces any earlier pending request.
        permission = request
        return request.id
    }

    /*
     * Turns the system VPN permission answer into a connection attempt, stops that attempt when the
     * VPN is disconnected, and tears down running work when the app goes to the background. All of
     * these write to one MutableStateFlow that the UI reads through state. Each launched job records
     * the value of a generation counter when it starts, and anything that makes running work obsolete
     * increments that counter. Jobs compare their recorded epoch with the counter before writing
     * results, so stale coroutines stay silent. Management work has its own counter and job.
     */
    /**
     * The returned value becomes the caller's epoch, and every job launched before this call now
     * sees a mismatch.
     */
    private fun beginAutomaticRefresh(): Long {
        generation++
        return generation
    }

    private fun cancelAutomaticRefresh() {
        val current = state.value
        // A busy user action shares the generation counter, so this returns early rather than
        // orphan that action's epoch.
        if (!current.catalogRefreshing || current.busy) return
        generation++
        task?.cancel()
        task = null
        mutable.update {
            it.copy(catalogRefreshing = false)
        }
    }

    fun permissionResult(id: String, granted: Boolean) {
        val request = permission
        // The pending request is consumed before any other check, so a result that is rejected
        // below cannot be replayed later.
        if (request == null || request.id != id) return
        permission = null
        val active = session ?: return
        val current = state.value
        // The answer is used only if the session token is unchanged, nothing is busy or in audit,
        // the phase is still Account, and the answer arrives within 120 seconds of the request.
        // For example, a request at 10:00:00 is honoured until just before 10:02:00, and a clock
        // reading earlier than requestedAt is also refused.
        if (active.token != request.token || current.auditOpen || current.busy || current.phase != ServicePhase.Account || now().isBefore(request.requestedAt) || !now().isBefore(request.requestedAt.plusSeconds(120L))) return

        if (!granted) mutable.update {

            it.copy(
                errorCode = "vpn_permission_denied",
            )
        }
        else if (active.account.status != "approved" || !now().isBefore(active.expiresAt)) Unit
        else {
            // The existing tunnel is dropped before the new epoch begins, so only one connection
            // is ever being set up.
            disconnect()
            val epoch = begin(
                ServicePhase.Account,
                cancelPrevious = false,
                preserveNodes = true,
            )
            mutable.update {

                it.copy(preparingConnection = true)
            }
            task = scope.launch {
                var grant: ServiceVpnGrant? = null
                var connected = false
                try {
                    val prepared = prepareConnection(
                        active,
                        request.node,
                    )
                    grant = prepared
                    // Throws if the job was cancelled while preparing, so a cancelled attempt
                    // never launches its grant.
                    ensureActive()
                    // Launch only if no later call moved the generation and the session is still
                    // the same; otherwise the finally block revokes the unused grant.
                    if (epoch != generation || session?.token != active.token) return@launch
                    launchConnection(prepared)
                    connected = true
                } catch (error: CancellationException) {
                    // A cancelled attempt ends quietly; the cleanup below still runs.
                } catch (error: Exception) {
                    if (epoch == generation) {
                        var code = code(error)
                        // When the session is rejected, it is expired under the same epoch; if
                        // expiring fails, that failure's code is shown instead.
                        if (code == "unauthorized") {
                            try {
                                expire(epoch)
                            } catch (expireError: Exception) {
                                code = code(expireError)
                            }
                        }
                        mutable.update {

                            it.copy(
                                errorCode = code,
                            )
                        }
                    }
                } finally {
                    // Revokes a grant that was prepared but not launched, whether the job was
                    // cancelled, was stale, or launchConnection threw.
                    if (!connected) grant?.revoke()
                    // Only the current epoch clears the flag, so a stale attempt cannot clear a
                    // newer attempt's progress.
                    if (epoch == generation) mutable.update {

                        it.copy(preparingConnection = false)
                    }
                    finish(epoch)
                }
            }
        }
    }

    fun disconnectVpn() {
        permission = null
        // Moving the generation makes the running attempt stale, so its finally block revokes the
        // grant and skips its state writes. busy is cleared here because that job will no longer
        // clear it.
        if (state.value.preparingConnection) {
            generation++
            task?.cancel()
            task = null
            mutable.update { it.copy(busy = false, preparingConnection = false) }
        }
        disconnect()
    }

    fun background(keepSystemPermission: Boolean = false) {
        closeVLook()
        closePromotions()
        // Evaluated before closePhonePairing runs; when true, the pairing state is replaced with a
        // fresh PhoneTvPairingState.
        val preserveScanner = validEmptyPhoneScanner()
        closePhonePairing()
        if (preserveScanner) mutable.update {

            it.copy(
                phonePairing = PhoneTvPairingState(),
            )
        }
        closeNodeCountry()
        closeAuditState()
        // A pending request survives only when keepSystemPermission is true, so permissionResult
        // can still match it afterwards.
        if (!keepSystemPermission) permission = null
        // Captured before clearing so that the error below can report the interrupted change.
        val nodeChangeInterrupted = changingNode != null
        changingNode = null
        // Both counters move, so neither the connection job nor the management job can write state
        // after this point.
        generation++
        task?.cancel()
        task = null
        managementGeneration++
        managementTask?.cancel()
        managementTask = null
        cancelManaged()
        mutable.update { value ->
            val phase = if (value.phase == ServicePhase.Loading) ServicePhase.StorageError else value.phase
            // An interrupted node change takes precedence; an interrupted Loading phase cannot
            // finish and becomes StorageError with session_check_cancelled.
            val error = when {
                nodeChangeInterrupted -> "node_operation_unknown"
                value.phase == ServicePhase.Loading -> "session_check_cancelled"
                else -> value.errorCode
            }
            value.copy(
                phase = phase,
                busy = false,
                errorCode = error,
                catalogRefreshing = false,
                preparingConnection = false,
                ownDevices = null,
                passwordEpoch = value.passwordEpoch + 1,
            )
        }
    }

    /*
     * Publishes one ServiceUiState through a StateFlow and tags each operation with an increasing
     * generation number. begin advances the generation, may cancel the running job, clears error
     * fields and marks the state as busy. finish clears the busy flags only when its epoch still
     * matches, so a slow older operation cannot end the busy state of a newer one. Sign-out
     * replaces the whole state. Exceptions map to string codes, and session revocation runs with a
     * time limit even after cancellation.
     */
    // Starts a new operation generation; the returned value is passed to finish().
    private fun begin(phase: ServicePhase, cancelPrevious: Boolean, preserveNodes: Boolean): Long {
        cancelAutomaticRefresh()
        generation += 1L
        if (cancelPrevious) {
            task?.cancel()
            // The pending node change is dropped together with the cancelled job.
            changingNode = null
        }
        // Requests are emptied only when earlier work is cancelled, while passwordEpoch rises on
        // every begin.
        mutable.update { state ->
            state.copy(
                phase = phase,
                nodes = if (preserveNodes) state.nodes else emptyList(),
                requests = if (cancelPrevious) emptyList() else state.requests,
                busy = true,
                errorCode = null,
                passwordEpoch = state.passwordEpoch + 1L,
            )
        }
        return generation
    }

    // Only the latest operation may clear the busy flags.
    internal fun finish(epoch: Long) {
        // This strict equality check is what enforces the latest-operation rule.
        if (epoch == generation) {
            mutable.update {
                it.copy(
                    catalogRefreshing = false,
                    busy = false,
                )
            }
        }
    }

    private fun signedOut() {
        closeVLook()
        closePromotions()
        closeNodeCountry()
        countryOperations.clear()
        // The state is rebuilt rather than copied, so nodes, requests, errors and flags all reset,
        // but passwordEpoch still advances from its previous value.
        mutable.value =
            ServiceUiState(
                phase = ServicePhase.SignedOut,
                administrator = administrator,
                passwordEpoch = state.value.passwordEpoch + 1L,
            )
    }

    /**
     * Any other exception type becomes "service_error", and ProvisionFailure takes its string from
     * a nested code.
     */
    internal fun code(e: Exception): String =
        when (e) {
            is ServiceException -> e.code
            is ServiceSessionStorageException -> e.code
            is ServiceDeviceStorageException -> e.code
            is ManagedNodeStorageException -> e.code
            is ClientException -> e.code
            is ProvisionFailure -> e.code.code
            else -> "service_error"
        }

    // Best-effort revocation that survives cancellation; failures and timeouts are ignored.
    internal suspend fun revokeUnused(session: ServiceSession) {
        // NonCancellable lets the revoke run even if the caller is already cancelled. withTimeout
        // still caps it at 3000 ms, and its timeout exception is an Exception, so the catch
        // absorbs it.
        withContext(NonCancellable) {
            try {
                withTimeout(3000L) {
                    logoutUnusedSession(session)
                }
            } catch (e: Exception) {
                Unit
            }
        }
    }

    private data class PermissionRequest(
        val id: String,
        val token: String,
        val node: ServiceNode,
        val requestedAt: Instant,
    ) {

        /**
         * The string form prints none of the fields, so the token never appears when a request is
         * logged.
         */
        override fun toString(): String = "PermissionRequest(redacted)"
    }

    /*
     * Logs the session out, or returns null without a call when api is absent.
     */
    private suspend fun logoutUnusedSession(session: ServiceSession): Unit? {
        val service = api ?: return null
        service.logout(session.token)
        return Unit
    }

    /*
     * Runs promotion work against the service, records its failures and clears the promotionsBusy flag
     * when done.
     */
    private suspend fun runPromoWork(
        block: suspend (ServiceApi, ServiceSession) -> Unit,
        service: ServiceApi,
        active: ServiceSession,
        epoch: Long,
    ) {
        try { block(service, active) }
        // Cancellation ends the work quietly; the finally block still resets the flag.
        catch (error: CancellationException) { }
        catch (error: Exception) { if (epoch == promotionEpoch && session?.token == active.token) mutable.update { it.copy(promotionsError = code(error)) } }
        finally { if (epoch == promotionEpoch) mutable.update { it.copy(promotionsBusy = false) } }
    }
}
