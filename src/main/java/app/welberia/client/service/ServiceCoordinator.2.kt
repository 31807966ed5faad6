/*
 * Keeps the service screen's state in a StateFlow and runs account-side work, such as VLook status
 * actions and promotion refreshes, as coroutines in the supplied scope. Each panel has its own Job
 * and epoch counter. Opening a panel starts a request. Closing it bumps the epoch and cancels the
 * job. A result is applied only while the epoch, the open flag and the session token still match
 * what was captured at launch. Every action returns without effect when the session or the
 * optional ServiceApi is absent, and session expiry is judged by the injectable now clock.
 */
package app.welberia.client.service

import app.welberia.client.provision.SshTarget
import app.welberia.client.service.api.ServiceApi
import app.welberia.client.service.api.ServiceDevices
import app.welberia.client.service.api.ServiceNode
import app.welberia.client.service.api.ServiceSession
import app.welberia.client.service.connection.ServiceVpnGrant
import app.welberia.client.service.provision.ManagedNodeDraft
import app.welberia.client.service.provision.ManagedNodeResult
import app.welberia.client.service.provision.ManagedNodeStep
import app.welberia.client.service.provision.ManagedNodeSummary
import app.welberia.client.service.storage.ServiceSessionStore
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * The defaults for prepareConnection, provisionManaged and provisionManagedAutomatically throw
 * ServiceRequestFailure. So a coordinator built without them fails those requests with Invalid or
 * Unsupported instead of doing nothing.
 */
class ServiceCoordinator(
    private val origin: String,
    private val api: ServiceApi?,
    private val store: ServiceSessionStore,
    private val scope: CoroutineScope,
    private val administrator: Boolean,
    private val now: () -> Instant = { Instant.now() },
    private val disconnect: () -> Unit = {},
    private val prepareConnection: suspend (ServiceSession, ServiceNode) -> ServiceVpnGrant = { _, _ ->
        throw ServiceRequestFailure(ServiceReason.Invalid)
    },
    private val launchConnection: (ServiceVpnGrant) -> Unit = {},
    private val loadManagedPending: suspend (ServiceSession) -> ManagedNodeSummary? = { null },
    private val provisionManaged: suspend (
        ServiceSession, ManagedNodeDraft, CharArray, String, (ManagedNodeStep) -> Unit,
    ) -> ManagedNodeResult = { _, _, _, _, _ -> throw ServiceRequestFailure(ServiceReason.Unsupported) },
    private val provisionManagedAutomatically: suspend (
        ServiceSession, SshTarget, CharArray, String, (ManagedNodeStep) -> Unit,
    ) -> ManagedNodeResult = { _, _, _, _, _ -> throw ServiceRequestFailure(ServiceReason.Unsupported) },
    private val finishManaged: suspend (ServiceSession) -> Unit = {},
    private val cancelManaged: () -> Unit = {},
    private val loadOwnDeviceId: suspend (ServiceSession, ServiceDevices) -> String? = { _, _ -> null },
    private val validateRestoredSession: Boolean = false,
    private val deviceClaim: (() -> String)? = null,
) {
    // The initial state carries the constructor's administrator flag, so collectors see it before
    // any request runs.
    private val mutable = MutableStateFlow(ServiceUiState(administrator = administrator))
    private val commits = Mutex()
    private val nodeOperations = mutableMapOf<ServiceAction.SetNodeStatus, String>()
    private val approvals = mutableMapOf<ServiceAction.Approve, String>()
    private var task: Job? = null
    private var managementTask: Job? = null
    private var managementGeneration: Long = 0
    private val managementOperations = linkedMapOf<String, String>()
    private var auditTask: Job? = null
    private var auditGeneration: Long = 0
    private val auditSeenCursors = linkedSetOf<String>()
    private var countryJob: Job? = null
    private var countryEpoch: Long = 0
    private val countryOperations = mutableMapOf<String, String>()
    private var phonePairingRequestId: String? = null
    private var phonePairingTask: Job? = null
    private var phonePairingEpoch: Long = 0
    // Each launch and each close increments the epoch. A finishing task compares it with the value
    // it captured, so a superseded task can neither write its status nor clear the busy flag of a
    // newer one.
    private var vlookTask: Job? = null
    private var vlookEpoch: Long = 0
    private var promotionTask: Job? = null
    private var promotionEpoch: Long = 0

    private var generation: Long = 0

    // Null means no signed-in account, and the actions below then return at once.
    private var session: ServiceSession? = null

    private var permission: PermissionRequest? = null
    private var changingNode: ServiceAction.SetNodeStatus? = null

    val state: StateFlow<ServiceUiState> = mutable.asStateFlow()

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
    // it is closed. The empty action loads the current status through getVLook.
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
            it.copy(vlookOpen = false, vlookBusy = false, vlook = null, vlookNotice = null)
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
            mutable.update { it.copy(vlookNotice = "promotion_session_expired") }
            return
        }
        val current = state.value.vlook
        // Unlink needs a known generation. Poll and check instead send an empty string when none
        // is held.
        if (action == "unlink" && current?.generation.isNullOrEmpty()) return
        val epoch = ++vlookEpoch
        mutable.update { it.copy(vlookBusy = true, vlookNotice = null) }
        vlookTask = scope.launch {
            try {
                val status = when (action) {
                    "begin" -> service.beginVLook(active.token)
                    "poll" -> service.pollVLook(active.token, current?.generation.orEmpty())
                    "check" -> service.checkVLook(active.token, current?.generation.orEmpty())
                    "unlink" -> service.unlinkVLook(active.token, current?.generation.orEmpty())
                    else -> service.getVLook(active.token)
                }
                // If the job was cancelled while the call was in flight, this throws before the
                // status is applied. The finally block still runs.
                currentCoroutineContext().ensureActive()
                // The result is dropped if the panel was closed or reopened, or if the session
                // changed to another token meanwhile.
                if (vlookEpoch == epoch && state.value.vlookOpen && session?.token == active.token) {
                    mutable.update { it.copy(vlook = status, vlookNotice = null) }
                }
            } catch (_: ServiceRequestFailure) {
                if (vlookEpoch == epoch && state.value.vlookOpen && session?.token == active.token) {
                    mutable.update {
                        it.copy(vlookNotice = "promotion_service_error")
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
                promotionsMessage = null,
            )
        }
    }

    // Shared runner for promotion requests. It rejects calls while the panel is closed or busy,
    // shows an expiry notice for an expired session, and maps ServiceRequestFailure to a notice
    // for the current epoch and token. No open-flag check is needed there, since closing changes
    // the epoch.
    private fun promoWork(work: suspend (ServiceApi, ServiceSession) -> Unit) {
        val active = session ?: return
        val service = api ?: return
        if (!state.value.promotionsOpen || state.value.promotionsBusy) return
        if (!now().isBefore(active.expiresAt)) {
            mutable.update {
                it.copy(promotionsNotice = "promotion_session_expired", promotionsMessage = null)
            }
            return
        }
        val epoch = ++promotionEpoch
        mutable.update {
            it.copy(promotionsBusy = true, promotionsNotice = null, promotionsMessage = null)
        }
        promotionTask = scope.launch {
            try {
                work(service, active)
            } catch (_: ServiceRequestFailure) {
                if (promotionEpoch == epoch && session?.token == active.token) {
                    mutable.update { it.copy(promotionsNotice = "promotion_service_error") }
                }
            } finally {
                if (promotionEpoch == epoch) mutable.update { it.copy(promotionsBusy = false) }
            }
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

}
