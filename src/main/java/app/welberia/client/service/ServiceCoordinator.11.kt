/*
 * Approves a pending account request through the remote API on a coroutine and publishes the
 * outcome into a UI state flow. approve first rejects calls that fail the session, admin, UI-state
 * and option checks, then opens a phase with begin and keeps the returned epoch. The coroutine
 * applies its result only while that epoch still equals generation, and finish always closes the
 * phase.
 */
package app.welberia.client.service

import app.welberia.client.service.api.ServiceApi
import app.welberia.client.service.api.ServiceException
import app.welberia.client.service.api.ServiceSession
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ServiceCoordinator {
    /**
     * Compared with each task's epoch so that a result from superseded work is dropped.
     */
    private var generation: Long = 0
    private var session: ServiceSession? = null
    private var task: Job? = null
    private val api: ServiceApi?
    private val scope: CoroutineScope
    private val administrator: Boolean
    private val mutable = MutableStateFlow(ServiceUiState())
    private val state: StateFlow<ServiceUiState> = mutable.asStateFlow()
    private val now: () -> Instant
    /**
     * Keyed by action equality, so an identical action gets the same operation id on every retry.
     */
    private val approvals = mutableMapOf<ServiceAction.Approve, String>()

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
        val key = approvals.getOrPut(action) { UUID.randomUUID().toString() }
        val epoch = begin(ServicePhase.Account)
        task = scope.launch {
            try {
                // Expiry is checked against the injected clock, and a time equal to expiresAt
                // already counts as expired.
                if (!now().isBefore(active.expiresAt)) throw ServiceException("unauthorized")
                val account = api!!.approve(active.token, action.accountId, key, action.devices, action.days, action.lifetime)
                if (account.id != action.accountId || account.status != "approved") throw ServiceException("invalid_response")
                coroutineContext.ensureActive()
                if (epoch != generation) return@launch
                mutable.update { state -> state.copy(requests = state.requests.filterNot { it.id == account.id }, notice = "approved") }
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
            mutable.update { it.copy(error = message) }
        } finally {
            // Runs on every path, including cancellation.
            finish(epoch)
        }
    }
}
}
