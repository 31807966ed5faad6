package app.welberia.client.service

import app.welberia.client.provision.SshTarget
import app.welberia.client.service.api.ServiceException
import app.welberia.client.service.api.ServiceSession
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

/**
 * Runs automatic provisioning of a managed node as one background job on the given scope and
 * publishes every outcome through a single state flow. The password array passed in is zeroed on
 * every path: rejection up front, completion, failure or cancellation.
 */
class ServiceCoordinator(
    private val scope: CoroutineScope,
    private val administrator: Boolean,
    initial: ServiceUiState,
    private val loadManagedPending: suspend (ServiceSession) -> ManagedNodeSummary?,
    private val provisionManagedAutomatically: suspend (ServiceSession, SshTarget, CharArray, String?, (ManagedNodeStep) -> Unit) -> ManagedNodeResult,
    private val now: () -> Instant = Instant::now,
) {
    /**
     * Compared with the epoch captured when a task starts. A task writes state only while the two
     * are equal, so once generation moves on, an older job's progress, results and errors are
     * dropped.
     */
    private var generation = 0L
    private var session: ServiceSession? = null
    private var task: Job? = null
    /**
     * Writable copy of the UI state. Callers see it read-only through state, and every change goes
     * through update with copy, so fields not named in a change keep their values.
     */
    private val mutable = MutableStateFlow(initial)
    val state: StateFlow<ServiceUiState> = mutable.asStateFlow()

    /**
     * Provisioning starts only when all of these hold: there is a session, the user is an
     * administrator both locally and on the account, the phase is Account, nothing is busy, the
     * managed panel is open, the audit view is closed and awaitingPermission is false. Otherwise
     * the method returns silently after zeroing the password.
     */
    fun provisionManagedNodeAutomatically(action: ServiceAction.ProvisionManagedNodeAutomatically) {
        val active = session
        if (active == null || state.value.auditOpen || !administrator || !active.account.admin ||
            state.value.phase != ServicePhase.Account || state.value.busy || !state.value.managedOpen ||
            awaitingPermission
        ) {
            // The secret is wiped even on rejection, because no job is launched that would clear
            // it later.
            action.password.fill('\u0000')
            return
        }
        val trust = state.value.managedAutomaticTrust
        val pending = state.value.managedPending
        val fingerprint = action.fingerprint
        // A given fingerprint must match the automatic trust offered for the same target.
        if (fingerprint != null && pending == null &&
            (trust == null || trust.fingerprint != fingerprint || trust.target != action.target)
        ) {
            action.password.fill('\u0000')
            mutable.update { it.copy(error = "host_key_changed") }
            return
        }
        // A pending node for another target blocks a new provisioning.
        if (pending != null && pending.draft.target != action.target) {
            action.password.fill('\u0000')
            mutable.update { it.copy(error = "conflict") }
            return
        }
        // begin yields the epoch this job carries, and every later write compares it with
        // generation.
        val epoch = begin(ServicePhase.Account, second = true)
        mutable.update { it.copy(managedProvisioningStep = ManagedNodeStep.CheckingAccess) }
        val job = scope.launch {
            try {
                // A session whose expiry is now or earlier fails before any provisioning work and
                // takes the unauthorized branch in the catch below.
                if (!now().isBefore(active.expiresAt)) throw ServiceException("unauthorized")
                val result = provisionManagedAutomatically(
                    active,
                    action.target,
                    action.password,
                    action.fingerprint,
                ) { step ->
                    if (epoch == generation) {
                        // Progress callbacks can arrive after generation has moved on, and the
                        // check above drops those steps.
                        mutable.update { it.copy(managedProvisioningStep = step) }
                    }
                }
                // Throws if the job was cancelled while provisioning ran, so a cancelled task
                // never applies its result.
                ensureActive()
                // Ignore results that belong to an outdated task or session.
                if (epoch != generation || session?.token != active.token) return@launch
                when (result) {
                    is ManagedNodeResult.NeedsTrust -> mutable.update {
                        it.copy(
                            managedHostKey = result.trust,
                            managedAutomaticTrust = null,
                            managedProvisioningStep = null,
                        )
                    }
                    is ManagedNodeResult.NeedsAutomaticTrust -> mutable.update {
                        it.copy(
                            managedHostKey = null,
                            managedAutomaticTrust = result.trust,
                            managedProvisioningStep = null,
                        )
                    }
                    is ManagedNodeResult.Complete -> {
                        mutable.update {
                            it.copy(
                                managedPending = result.summary,
                                managedHostKey = null,
                                managedAutomaticTrust = null,
                                managedProvisioningStep = ManagedNodeStep.Complete,
                            )
                        }
                        refreshCurrent(epoch)
                    }
                }
            } catch (cancelled: CancellationException) {
                // Cancellation ends the task without an error.
            } catch (e: Exception) {
                if (epoch != generation) return@launch
                val reason = code(e)
                // Authorization failures go to expire instead of reloading the pending node. A
                // failure inside expire is swallowed so that the error below is still recorded.
                if (reason == "unauthorized" || reason == "forbidden") {
                    try {
                        expire(epoch)
                    } catch (ignored: Exception) {
                    }
                } else {
                    // Reload the pending node so the state reflects what the server kept.
                    try {
                        val summary = loadManagedPending(active)
                        ensureActive()
                        if (epoch == generation) {
                            mutable.update { it.copy(managedPending = summary) }
                        }
                    } catch (cancelled: CancellationException) {
                        // A new CancellationException is thrown so the job still stops, rather
                        // than letting the generic catch below swallow the cancellation.
                        throw CancellationException()
                    } catch (ignored: Exception) {
                    }
                }
                // Checked again because generation may have moved during the reload or expire.
                if (epoch == generation) {
                    mutable.update { it.copy(error = reason, managedProvisioningStep = null) }
                }
            } finally {
                // Runs on every exit from the body, including the early return for stale results,
                // so finish always receives this job's epoch.
                action.password.fill('\u0000')
                finish(epoch)
            }
        }
        // This second wipe covers a job cancelled before its body starts, in which case the
        // finally block never runs.
        job.invokeOnCompletion { action.password.fill('\u0000') }
        task = job
    }
}
