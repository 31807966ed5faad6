/*
 * Keeps the sign-in screen state in a StateFlow and runs two guarded flows: storing a session
 * issued for a TV sign-in, and loading one node's country for an administrator. Session commits
 * run one at a time under a mutex and are checked against the generation counter, so a commit that
 * started before a state change is rejected. Country loads launch on a main-thread supervisor
 * scope, and each load takes a countryEpoch value that later opens, closes or reloads advance, so
 * stale results are dropped. All state changes go through update on the flow, which copies the
 * current state.
 */
package app.welberia.client.service

import app.welberia.client.service.api.ServiceApi
import app.welberia.client.service.api.ServiceException
import app.welberia.client.service.api.ServiceSession
import app.welberia.client.service.storage.ServiceSessionStore
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class ServiceCoordinator(
    private val store: ServiceSessionStore,
    private val origin: String,
    private val now: () -> Instant = { Instant.now() },
    private val api: ServiceApi? = null,
    supportsAdministration: Boolean = false
) {
    // Fixed at construction; the TV commit path is refused when this is true, and the country
    // panel works only when it is true.
    private val administrator = supportsAdministration
    private val mutable = MutableStateFlow(ServiceUiState(phase = ServicePhase.SignedOut))
    val state: StateFlow<ServiceUiState> = mutable
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val commits = Mutex()
    private var session: ServiceSession? = null
    // Compared before and after suspending work; a commit that sees it change gives up.
    private var generation = 0L
    private var countryJob: Job? = null
    // Every load and close increments this, so a load that ignores cancellation still cannot
    // overwrite newer state.
    private var countryEpoch = 0L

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
                nodeCountry = null,
                nodeCountryLoading = false,
                countryBusy = false,
                nodeCountryError = null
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
                nodeCountry = null,
                nodeCountryLoading = true,
                nodeCountryError = null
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
                        nodeCountry = loaded,
                        nodeCountryLoading = false,
                        nodeCountryError = if (conflict) "country_conflict" else null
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
                        it.copy(error = code(failure))
                    }
                } else {
                    mutable.update {
                        it.copy(nodeCountryLoading = false, nodeCountryError = code(failure))
                    }
                }
            }
        }
    }

}
