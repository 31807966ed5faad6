/*
 * Coordinates two actions on the current session. finishManagedNode checks the UI state, takes an
 * epoch from begin and launches a job that calls finishManaged; on success it clears the
 * managed-node fields, on failure it records an error code, and in every case it hands the epoch
 * back to finish. requestConnection checks the session, account and chosen node synchronously,
 * then stores a new PermissionRequest and returns its id. Both read the shared session and state
 * flow, and both return early with no side effects when a check fails.
 */
package app.welberia.client.service

import app.welberia.client.service.provision.ManagedNodePhase
import app.welberia.client.service.api.ServiceSession
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// This file shows part of the class ServiceCoordinator. This part handles finishing a managed node
// activation in a background job and starting a connection request for a published node.
// Members of the class used here, declared elsewhere in it:
//   private fun cancelAutomaticRefresh()
//   private fun begin(phase: ServicePhase, working: Boolean = ..., authenticating: Boolean = ...): Long
//   fun finish(epoch: Long)
//   fun code(e: Exception): String
//   private class PermissionRequest(...)
class ServiceCoordinator(
    private val scope: CoroutineScope,
    private val administrator: Boolean,
    private val finishManaged: suspend (ServiceSession) -> Unit,
    private val now: () -> Instant = Instant::now,
) {
    /** Mutable service runtime state. */
    private val mutable = MutableStateFlow(ServiceUiState())
    val state: StateFlow<ServiceUiState> = mutable.asStateFlow()

    private var generation: Long = 0
    private var permission: PermissionRequest? = null
    private var session: ServiceSession? = null
    private var task: Job? = null

    fun finishManagedNode() {
        val current = session ?: return
        // Refused while another panel or job is active, or unless both this coordinator and the
        // session account are admin.
        if (state.value.auditOpen || state.value.busy || !administrator || !current.account.admin) return
        if (state.value.managedPending?.phase != ManagedNodePhase.Activated) return
        val epoch = begin(ServicePhase.Account, authenticating = true)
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
                            managedNode = null,
                            managedInvite = null,
                            managedError = null,
                        )
                    }
                }
            } catch (_: CancellationException) {
                // Cancellation ends the job quietly; the epoch is still released below.
            } catch (error: Exception) {
                if (epoch == generation) {
                    mutable.update {
                        it.copy(error = code(error))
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
}
