/*
 * Drives a service screen from one observable UI state and runs audit, role, user-list, search and
 * sync work on the supplied coroutine scope. AuditCore and UserCore share this coordinator's api,
 * store and clock. Each launched job is tagged with generation counters or tokens captured at
 * launch, and the result records carry those tags back beside their page. loadMoreAudit shows the
 * pattern: check the guards, bump the counter, cancel the old job, flag the state, then launch.
 */
package app.welberia.client.service

import app.welberia.client.service.api.ServiceSession
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * High-level service UI state machine.
 *
 * Besides phases, it owns account-scoped administrator view state and its
 * generation guards.
 */
class ServiceCoordinator(
    private val scope: CoroutineScope,
    private val administrator: Boolean = false,
    private val api: ServiceApi = ServiceRemote(),
    private val store: ServiceStore,
    nowProvider: (() -> Instant)? = null,
) {
    /**
     * The state is seeded with the store's kind, and every change goes through this private flow
     * while callers only see the read-only state.
     */
    private val mutable = MutableStateFlow(ServiceUiState(store = store.kind))
    val state: StateFlow<ServiceUiState> = mutable.asStateFlow()

    /**
     * The system clock is used when no provider is given, and the session-expiry check in
     * loadMoreAudit reads this value.
     */
    private val now: () -> Instant = nowProvider ?: { Instant.now() }
    private val audit = AuditCore(api = api, store = store, now = now)
    private val users = UserCore(api = api, store = store, now = now)
    init {
        // Registration runs after the property initializers above, so audit and users already
        // exist if the store calls handleIdentity.
        store.setIdentityHandler(::handleIdentity)
    }

    /**
     * Beside the page, the record carries the session id, generations, epoch and load token
     * captured when the request started, so they can be compared with the current counters.
     */
    private data class AuditResult(
        val passwordSessionId: String,
        val generation: Long?,
        val epoch: Long?,
        val append: Boolean,
        val page: AuditPage?,
        val cursor: String?,
        val loadToken: Long?,
        val cancelled: Boolean,
    )

    private data class RoleResult(
        val loadToken: Long,
        val actionToken: Long,
        val pending: Set<String>,
        val page: RolePage?,
        val cancelled: Boolean,
    )

    private data class UserListResult(
        val loadToken: Long,
        val actionToken: Long,
        val page: UserPage?,
        val cancelled: Boolean,
    )

    private data class SessionGuard(val generation: Long, val session: ServiceSession)

    private data class PlainSearchRequest(
        val text: String,
        val generation: Long,
        val epoch: Long,
        val replace: Boolean,
    )

    private data class EncryptedSearchRequest(
        val prefix: String,
        val generation: Long,
        val token: Long,
        val epoch: Long,
        val generationField: Long?,
        val replace: Boolean,
        val force: Boolean,
        val wait: Boolean,
        val retryKey: String?,
        val attempt: Int,
    )

    private data class SyncRequestEnvelope(
        val request: SyncRequest,
        val plainSearch: PlainSearchRequest? = null,
        val encryptedSearch: EncryptedSearchRequest? = null,
    )

    /**
     * pending holds at most one envelope, so a newer request replaces a queued one rather than
     * stacking.
     */
    private data class SyncRequestState(
        val active: Boolean = false,
        val running: Boolean = false,
        val refresh: Boolean = false,
        val forceRefresh: Boolean = false,
        val publish: Boolean = false,
        val epoch: Long? = null,
        val pending: SyncRequestEnvelope? = null,
    )

    private var task: Job? = null
    private var plainTask: Job? = null
    private var encryptedTask: Job? = null
    private var syncRequests = SyncRequestState()
    private val syncRunMutex = Mutex()
    private val mutationRunMutex = Mutex()

    /**
     * This is true only when the api is the in-memory implementation.
     */
    private val warn = api is app.welberia.client.service.InMemoryServiceApi
    private var session: ServiceSession? = null
        private set(value) { field = value }
    private var generation: Long = 0
        private set(value) { field = value }
    // Clears and authorized-forces suppress the next successful sync's audit event.
    private var suppressDeviceAuditOnce = false
    private var auditGeneration: Long = 0
    private var auditTask: Job? = null
    private var roleGeneration: Long = 0
    private var roleLoadToken: Long = 0
    private var roleActionToken: Long = 0
    private var rolePendingUserIds: Set<String> = emptySet()
    private val roleMutex = Mutex()
    private var roleTask: Job? = null
    private var userListGeneration: Long = 0
    private var userLoadToken: Long = 0
    private var userActionToken: Long = 0
    private val userDirectoryMutex = Mutex()
    private var userTask: Job? = null
    private val sessionAdapter: (ServiceSession?) -> PasswordSessionState? = ::activePasswordSession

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
        mutable.update { it.copy(auditLoadingMore = true, auditError = null) }
        // The job is kept so the next call can cancel it.
        auditTask = scope.launch {
            runAuditPage(active, sessionGeneration, epoch, cursor, append = true)
        }
    }
}
