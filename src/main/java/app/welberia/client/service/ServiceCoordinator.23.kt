/*
 * Turns the system VPN permission answer into a connection attempt, stops that attempt when the
 * VPN is disconnected, and tears down running work when the app goes to the background. All of
 * these write to one MutableStateFlow that the UI reads through state. Each launched job records
 * the value of a generation counter when it starts, and anything that makes running work obsolete
 * increments that counter. Jobs compare their recorded epoch with the counter before writing
 * results, so stale coroutines stay silent. Management work has its own counter and job.
 */
package app.welberia.client.service

import app.welberia.client.service.api.ServiceNode
import app.welberia.client.service.api.ServiceSession
import app.welberia.client.service.connection.ServiceVpnGrant
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// This file shows part of the class ServiceCoordinator. This part handles the
// permission result, disconnecting the VPN, background transitions and the
// automatic refresh state. The other members of the class are declared in other parts:
//   fun closeVLook()
//   fun closePromotions()
//   fun closePhonePairing()
//   private fun validEmptyPhoneScanner(): Boolean
//   fun closeNodeCountry()
//   suspend fun expire(epoch: Long)
//   private fun closeAuditState()
//   private fun begin(phase: ServicePhase, cancelPrevious: Boolean, preserveNodes: Boolean): Long
//   fun finish(epoch: Long)
//   fun code(e: Exception): String
//   private class PermissionRequest
class ServiceCoordinator(
    private val scope: CoroutineScope,
    private val prepareConnection: suspend (ServiceSession, ServiceNode) -> ServiceVpnGrant,
    private val launchConnection: (ServiceVpnGrant) -> Unit,
    private val disconnect: () -> Unit,
    private val cancelManaged: () -> Unit,
    private val now: () -> Instant,
) {
    private val mutable = MutableStateFlow(ServiceUiState())
    val state: StateFlow<ServiceUiState> = mutable.asStateFlow()
    private var session: ServiceSession? = null
    private var task: Job? = null
    /**
     * Incremented to invalidate in-flight work; launched jobs capture it as their epoch and stop
     * writing state once it moves on.
     */
    private var generation: Long = 0L
    private var managementGeneration: Long = 0L
    private var managementTask: Job? = null
    private var permission: PermissionRequest? = null
    /**
     * Non-null while a node status change is running; background turns its interruption into the
     * node_operation_unknown error.
     */
    private var changingNode: ServiceAction.SetNodeStatus? = null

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
        val token = session ?: return
        val current = state.value
        // The answer is used only if the session token is unchanged, nothing is busy or in audit,
        // the phase is still Account, and the answer arrives within 120 seconds of the request.
        // For example, a request at 10:00:00 is honoured until just before 10:02:00, and a clock
        // reading earlier than requestedAt is also refused.
        if (token.token != request.token || current.auditOpen || current.busy || current.phase != ServicePhase.Account || now().isBefore(request.requestedAt) || !now().isBefore(request.requestedAt.plusSeconds(120L))) return

        if (!granted) mutable.update {

            it.copy(
                errorCode = "vpn_permission_denied",
            )
        }
        else if (token.account.status != "approved" || !now().isBefore(token.expiresAt)) Unit
        else {
            // The existing tunnel is dropped before the new epoch begins, so only one connection
            // is ever being set up.
            disconnect()
            val epoch = begin(
                ServicePhase.Account,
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
                        token,
                        request.node,
                    )
                    grant = prepared
                    // Throws if the job was cancelled while preparing, so a cancelled attempt
                    // never launches its grant.
                    ensureActive()
                    // Launch only if no later call moved the generation and the session is still
                    // the same; otherwise the finally block revokes the unused grant.
                    val tokenCurrent = epoch == generation && session?.token == token.token
                    if (!tokenCurrent) return@launch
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
                                code = this@ServiceCoordinator.code(expireError)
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
        val preservePinning = validEmptyPhoneScanner()
        closePhonePairing()
        if (preservePinning) mutable.update {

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
        val recoverChange = changingNode != null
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
                recoverChange -> "node_operation_unknown"
                value.phase == ServicePhase.Loading -> "session_check_cancelled"
                else -> value.errorCode
            }
            value.copy(
                phase = phase,
                busy = false,
                action = null,
                loadingNodeStatusId = null,
                errorCode = error,
                wireGuardConfig = null,
                networkDiagnosticOpen = false,
                networkDiagnostic = null,
                loadingPromotion = false,
                promotionError = null,
                promotionErrorCode = null,
                catalogRefreshing = false,
                preparingConnection = false,
                devices = emptyList(),
                deviceRenameId = null,
                passwordEpoch = value.passwordEpoch + 1,
                promotionPreparingInstruction = false,
            )
        }
    }
}
