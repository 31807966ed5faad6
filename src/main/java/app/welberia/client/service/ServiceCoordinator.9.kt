/*
 * Checks the held service session against the clock and the remote API, then fetches the account,
 * nodes and admin data and publishes them through the mutable state flow. The generation counter
 * works as an epoch: after every await, the code checks for cancellation and compares epochs, so a
 * refresh that started before a newer one cannot overwrite the newer results. The commits mutex
 * serialises the final persist-and-publish step, and nodeOperations keeps queued node status
 * changes that each refresh prunes.
 */
package app.welberia.client.service

import app.welberia.client.service.api.ServiceAccount
import app.welberia.client.service.api.ServiceApi
import app.welberia.client.service.api.ServiceException
import app.welberia.client.service.api.ServiceSession
import app.welberia.client.service.provision.ManagedNodeSummary
import app.welberia.client.service.storage.ServiceSessionStore
import java.time.Instant
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class ServiceCoordinator(
    internal val origin: String,
    internal val api: ServiceApi?,
    internal val store: ServiceSessionStore,
    internal val administrator: Boolean,
    internal val now: () -> Instant,
    internal val disconnect: () -> Unit,
    private val loadManagedPending: suspend (ServiceSession) -> ManagedNodeSummary?,
    value: ServiceUiState,
) {
    /**
     * Epoch compared with the one passed to refreshCurrent; when they differ after an await, the
     * fetched results are stale and are discarded.
     */
    internal var generation = 0L
    private var permission: PermissionRequest? = null
    internal var session: ServiceSession? = null
    internal val mutable = MutableStateFlow(value)
    private val state: StateFlow<ServiceUiState> = mutable.asStateFlow()
    internal val commits = Mutex()
    /**
     * Keyed by the requested status change. An entry survives a refresh only while some admin node
     * matches both its node id and its expected revision.
     */
    private val nodeOperations = mutableMapOf<ServiceAction.SetNodeStatus, String>()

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
                        pending = pending,
                        inventory = discovered,
                        phase = ServicePhase.Account,
                        updatedAt = now(),
                        error = null,
                    )
                }
            }
        } catch (failure: Exception) {
            // Any failure in the current epoch clears the admin lists so they are not shown stale.
            // The error is always rethrown, and an unauthorized code also expires the session.
            if (epoch == generation) mutable.update { it.copy(adminNodes = emptyList(), pending = emptyList()) }
            if (failure is ServiceException && failure.code == "unauthorized") expire(epoch)
            throw failure
        }
    }
}
