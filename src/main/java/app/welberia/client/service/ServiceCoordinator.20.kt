/*
 * Runs one managed-node provisioning request at a time as a coroutine and publishes its progress,
 * trust prompts, summary and errors into a single UI state flow. Each run takes a generation
 * number from begin, and every later write checks that number first, so results from a superseded
 * run are dropped. The session, the task handle and the generation counter are shared between the
 * caller's thread and the launched job. The caller's password array is wiped on every exit path,
 * including early rejection.
 */
package app.welberia.client.service

import app.welberia.client.service.api.ServiceException
import app.welberia.client.service.api.ServiceSession
import app.welberia.client.service.provision.ManagedNodeDraft
import app.welberia.client.service.provision.ManagedNodeResult
import app.welberia.client.service.provision.ManagedNodeStep
import app.welberia.client.service.provision.ManagedNodeSummary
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

internal class ServiceCoordinator(
    private val scope: CoroutineScope,
    private val administrator: Boolean,
    private val now: () -> Instant,
    private val loadManagedPending: suspend (ServiceSession) -> ManagedNodeSummary?,
    private val provisionManaged: suspend (
        ServiceSession, ManagedNodeDraft, CharArray, String?,
        (ManagedNodeStep) -> Unit
    ) -> ManagedNodeResult,
) {
    /**
     * All UI updates go through this flow with update, so each change copies the current state
     * rather than replacing it.
     */
    private val mutable = MutableStateFlow(ServiceUiState())
    private val state: StateFlow<ServiceUiState> = mutable.asStateFlow()

    private var task: Job? = null
    private var session: ServiceSession? = null
    /**
     * Bumped through begin; a job compares its captured value against this to tell whether it is
     * still the current run.
     */
    private var generation = 0L

    // Provisions a managed node: checks the session, runs the provisioning call,
    // reports progress and results into the UI state, and clears the password afterwards.
    fun provisionManagedNode(action: ServiceAction.ProvisionManagedNode) {
        // Without a session the request is dropped, but the password is still zeroed so no copy
        // outlives the call.
        val active = session ?: return action.password.fill('\u0000')
        if (state.value.auditOpen || !administrator || !active.account.admin ||
            state.value.phase != ServicePhase.Account || state.value.busy || !state.value.managedOpen ||
            awaitingPermission
        ) return action.password.fill('\u0000')
        val managedTrust = state.value.managedTrust
        // A fingerprint is accepted only if it matches the trust prompt shown earlier for the same
        // draft. For example, if trust was stored for fingerprint A with draft D and the user then
        // edits D, sending A fails with host_key_changed.
        if (action.fingerprint != null && state.value.managedPending == null &&
            (managedTrust?.fingerprint != action.fingerprint ||
                managedTrust?.draft != action.draft)
        ) {
            action.password.fill('\u0000')
            mutable.update { it.copy(error = "host_key_changed") }
            return
        }
        val currentGeneration = begin(ServicePhase.Account, busy = true)
        mutable.update {
            it.copy(managedProgress = ManagedNodeStep.CheckingAccess)
        }
        val job = scope.launch {
            try {
                // A session whose expiresAt is at or before now fails as unauthorized, which the
                // catch below handles by expiring it.
                if (!now().isBefore(active.expiresAt)) throw ServiceException("unauthorized")
                val result = provisionManaged(
                    active, action.draft, action.password, action.fingerprint
                ) { step ->
                    if (currentGeneration == generation) {
                        mutable.update { it.copy(managedProgress = step) }
                    }
                }
                ensureActive()
                // A result is discarded if another run started or the session token changed while
                // provisioning was suspended.
                if (currentGeneration != generation || session?.token != active.token) return@launch
                when (result) {
                    is ManagedNodeResult.NeedsAutomaticTrust ->
                        throw ServiceException("invalid_response")
                    is ManagedNodeResult.NeedsTrust -> mutable.update {
                        it.copy(managedTrust = result.trust, managedPending = null, managedProgress = null)
                    }
                    is ManagedNodeResult.Complete -> {
                        mutable.update {
                            it.copy(
                                managedSummary = result.summary,
                                managedTrust = null, managedPending = null,
                                managedProgress = ManagedNodeStep.Complete
                            )
                        }
                        // Only a completed run refreshes; trust prompts wait for the user to
                        // resend with a fingerprint.
                        refreshCurrent(currentGeneration)
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation ends the job quietly; the finally block still cleans up.
            } catch (e: Exception) {
                if (currentGeneration != generation) return@launch
                val code = code(e)
                // Auth failures expire the session; any other failure reloads the pending summary
                // so the panel reflects server state.
                if (code == "unauthorized" || code == "forbidden") {
                    try {
                        expire(currentGeneration)
                    } catch (e: Exception) {
                        // The error is still shown below.
                    }
                } else {
                    try {
                        val pending = loadManagedPending(active)
                        ensureActive()
                        if (currentGeneration == generation) {
                            mutable.update { it.copy(managedSummary = pending) }
                        }
                    } catch (e: CancellationException) {
                        throw CancellationException()
                    } catch (e: Exception) {
                        // The error is still shown below.
                    }
                }
                // Checked again because expire or the pending load may have suspended while a
                // newer run began.
                if (currentGeneration != generation) return@launch
                mutable.update { it.copy(error = code, managedProgress = null) }
            } finally {
                action.password.fill('\u0000')
                finish(currentGeneration)
            }
        }
        // Wipes the password even if the job is cancelled before its body runs, when the finally
        // block never executes.
        job.invokeOnCompletion { action.password.fill('\u0000') }
        task = job
    }

}
