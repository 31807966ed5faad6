/*
 * Changes an admin node's status through the service API and publishes the outcome as UI state.
 * setNodeStatus checks the session, UI state and allowed transition, picks an operation id for the
 * action, calls begin, and launches the request on scope. The launched coroutine applies the
 * returned node, refreshes, or maps a failure to an error code. Each launch carries the epoch
 * returned by begin and writes state only while it still equals generation, so a superseded run
 * leaves state alone.
 */
package app.welberia.client.service

import app.welberia.client.service.api.ServiceAdminNode
import app.welberia.client.service.api.ServiceApi
import app.welberia.client.service.api.ServiceException
import app.welberia.client.service.api.ServiceSession
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class ServiceCoordinator(
    private val api: ServiceApi?,
    private val scope: CoroutineScope,
    private val administrator: Boolean,
    private val now: () -> Instant,
) {
    private val mutable = MutableStateFlow(ServiceUiState())
    val state: StateFlow<ServiceUiState> = mutable
    private var task: Job? = null
    private var session: ServiceSession? = null
    /**
     * Operation id per pending action; an equal action sent again reuses its id, so a retry after
     * an unclear outcome repeats the same operation. At most 128 entries are kept.
     */
    private val nodeOperations = mutableMapOf<ServiceAction.SetNodeStatus, String>()
    private var changingNode: ServiceAction.SetNodeStatus? = null
    private var generation = 0L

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
            mutable.update { it.copy(error = "node_operation_unknown") }
            return
        }
        val operation = nodeOperations.getOrPut(action) { UUID.randomUUID().toString() }
        val epoch = begin(ServicePhase.Account, markBusy = true)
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
                                notice = "node_status_changed",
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
                        mutable.update { it.copy(error = code) }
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

}
