/*
 * Restores a saved session or signs in or registers against a configured origin, and publishes
 * progress and errors as a StateFlow of ServiceUiState. Each action takes a token from begin,
 * launches on the scope, and compares that token with generation after each suspension, so a
 * superseded action never writes state; finish always receives the token. The commits mutex guards
 * store access and, when signing in, the session assignment. Restore loads first; authenticate is
 * accepted only while the phase is SignedOut.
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
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ServiceCoordinator internal constructor(
    private val api: ServiceApi?,
    private val store: ServiceSessionStore,
    private val origin: String,
    private val administrator: Boolean = false,
    private val now: () -> Instant = Instant::now,
    private val validateRestoredSession: Boolean = true,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
) {
    /**
     * With no api or an empty origin the coordinator starts Unconfigured rather than Loading.
     */
    private val mutable = MutableStateFlow(
        ServiceUiState(
            phase = if (api == null || origin.isEmpty()) ServicePhase.Unconfigured
            else ServicePhase.Loading
        )
    )
    val state: StateFlow<ServiceUiState> = mutable
    private val commits = Mutex()
    /**
     * The error handlers use whether this is null to choose between StorageError and Account.
     */
    private var session: ServiceSession? = null
    private var task: Job? = null
    /**
     * Compared with each task's token from begin; a mismatch means a newer action owns the
     * published state.
     */
    private var generation = 0L

    /**
     * Restores the saved session for the configured origin, checking it with the server when
     * enabled; an expired session is cleared and the user is signed out.
     */
    fun restore() {
        // While the state reports busy, a second restore is dropped instead of running alongside
        // the first.
        if (state.value.busy) return
        val next = begin(ServicePhase.Loading)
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
                            error = code(exception),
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
        val next = begin(ServicePhase.SignedOut)
        val authentication = scope.launch {
            try {
                val activated = if (register) {
                    api.register(
                        origin,
                        email.trim(),
                        password,
                        trialCode.orEmpty().trim(),
                    )
                } else {
                    api.login(origin, email.trim(), password)
                }
                ensureActive()
                if (next != generation) return@launch
                // Saving and assigning under the lock keeps restore's load and clear from running
                // in between.
                commits.withLock {
                    store.save(activated)
                    session = activated
                }
                ensureActive()
                if (next != generation) return@launch
                mutable.update {
                    it.copy(
                        phase = ServicePhase.Account,
                        account = activated.account,
                        error = null,
                    )
                }
                refreshCurrent(next)
            } catch (cancelled: CancellationException) {
                // Cancellation by lifecycle or a newer user action owns the state.
            } catch (exception: Exception) {
                if (next == generation) {
                    mutable.update {
                        it.copy(
                            phase = if (session != null) ServicePhase.Account else ServicePhase.StorageError,
                            error = code(exception),
                        )
                    }
                }
            } finally {
                finish(next)
            }
        }
        // The completion handler runs whether the job succeeds, fails or is cancelled, so the
        // array is always zeroed once the attempt ends.
        authentication.invokeOnCompletion { password.fill(Char(0)) }
        task = authentication
    }

}
