/*
 * Manages the signed-in service session, its pending approvals, node and management operations,
 * and the UI state flow built from them. Logout and expiry first close side features, drop the
 * permission request and disconnect, then commit their session changes under the commits mutex.
 * Each commit checks that the generation it captured is still current, so a stale logout or expiry
 * leaves a newer session untouched.
 */
package app.welberia.client.service

import app.welberia.client.service.api.ServiceApi
import app.welberia.client.service.api.ServiceException
import app.welberia.client.service.api.ServiceSession
import app.welberia.client.service.storage.ServiceSessionStore
import java.time.Instant
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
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
import kotlinx.coroutines.sync.withLock

class ServiceCoordinator(
    private val api: ServiceApi?,
    private val store: ServiceSessionStore,
    private val scope: CoroutineScope,
    private val now: () -> Instant,
    private val disconnect: () -> Unit,
    private val cancelManaged: () -> Unit = {},
) {
    // Expiry and logout commit their session changes under this mutex.
    val commits = Mutex()

    // Commits compare the value they captured against this field and skip their changes when it
    // has moved on.
    private var generation = 0L

    // Logout and expiry bump this whenever they cancel managementTask.
    private var managementGeneration = 0L

    private var managementTask: Job? = null

    private var permission: PermissionRequest? = null

    private var session: ServiceSession? = null

    private var task: Job? = null

    private val mutable = MutableStateFlow(ServiceUiState())

    private val state: StateFlow<ServiceUiState> = mutable.asStateFlow()

    private val nodeOperations = mutableMapOf<ServiceAction.SetNodeStatus, String>()

    private val approvals = mutableMapOf<ServiceAction.Approve, String>()

    private val managementOperations = LinkedHashMap<String, String>()

    // The generation is checked both before and inside the lock because it can advance while this
    // call waits for the mutex.
    private suspend fun expire(expires: Long) {
        closePhonePairing()
        // A newer generation has already replaced the expiring session.
        if (expires != generation) return
        permission = null
        disconnect()
        closeAuditState()
        commits.withLock {
            if (expires != generation) return@withLock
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
                    approvals = emptyList(),
                    management = null,
                    managedDevices = emptyList(),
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
        // The phase captured here is the generation value that the launched task must still match
        // before it clears anything.
        val phase = begin(state.value.phase, publish = true)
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
                    if (phase == generation) {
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
                if (phase == generation) mutable.update { it.copy(error = code(failure)) }
            } finally {
                // finish runs with the captured phase on success, failure and cancellation alike.
                finish(phase)
            }
        }
    }
}
