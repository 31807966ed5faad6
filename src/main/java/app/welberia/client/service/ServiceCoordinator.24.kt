/*
 * Publishes one ServiceUiState through a StateFlow and tags each operation with an increasing
 * generation number. begin advances the generation, may cancel the running job, clears error
 * fields and marks the state as loading. finish clears the busy flags only when its epoch still
 * matches, so a slow older operation cannot end the loading state of a newer one. Sign-out
 * replaces the whole state. Exceptions map to string codes, and session revocation runs with a
 * time limit even after cancellation.
 */
package app.welberia.client.service

import app.welberia.client.model.ClientException
import app.welberia.client.provision.ProvisionFailure
import app.welberia.client.service.api.ServiceException
import app.welberia.client.service.api.ServiceNode
import app.welberia.client.service.api.ServiceSession
import app.welberia.client.service.storage.ManagedNodeStorageException
import app.welberia.client.service.storage.ServiceDeviceStorageException
import app.welberia.client.service.storage.ServiceSessionStorageException
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

@Suppress("TooManyFunctions", "LargeClass")
class ServiceCoordinator(
    private val scope: CoroutineScope,
    internal val administrator: Boolean,
) {
    /**
     * The writable source of truth; state exposes the same value read-only.
     */
    internal val mutable = MutableStateFlow(ServiceUiState())
    val state: StateFlow<ServiceUiState> = mutable.asStateFlow()
    private val countryOperations = mutableMapOf<String, String>()
    /**
     * Example: if operation A gets 3 and operation B then gets 4, a later finish(3) does nothing.
     */
    internal var generation = 0L
    private var task: Job? = null
    private var changingNode: ServiceAction.SetNodeStatus? = null

    // Starts a new operation generation; the returned value is passed to finish().
    private fun begin(phase: ServicePhase, cancelPrevious: Boolean, preserveNodes: Boolean): Long {
        cancelAutomaticRefresh()
        generation += 1L
        if (cancelPrevious) {
            task?.cancel()
            // The pending node change is dropped together with the cancelled job.
            changingNode = null
        }
        // Requests are emptied only when earlier work is cancelled, while passwordEpoch rises on
        // every begin.
        mutable.update { state ->
            state.copy(
                phase = phase,
                nodes = if (preserveNodes) state.nodes else emptyList(),
                requests = if (cancelPrevious) emptyList() else state.requests,
                loading = true,
                error = null,
                errorCode = null,
                passwordEpoch = state.passwordEpoch + 1L,
            )
        }
        return generation
    }

    // Only the latest operation may clear the busy flags.
    internal fun finish(epoch: Long) {
        // This strict equality check is what enforces the latest-operation rule.
        if (epoch == generation) {
            mutable.update {
                it.copy(
                    refreshing = false,
                    loading = false,
                )
            }
        }
    }

    private fun signedOut() {
        closeVLook()
        closePromotions()
        closeNodeCountry()
        countryOperations.clear()
        // The state is rebuilt rather than copied, so nodes, requests, errors and flags all reset,
        // but passwordEpoch still advances from its previous value.
        mutable.value =
            ServiceUiState(
                phase = ServicePhase.SignedOut,
                administrator = administrator,
                passwordEpoch = state.value.passwordEpoch + 1L,
            )
    }

    /**
     * Any other exception type becomes "service_error", and ProvisionFailure takes its string from
     * a nested code.
     */
    internal fun code(e: Exception): String =
        when (e) {
            is ServiceException -> e.code
            is ServiceSessionStorageException -> e.code
            is ServiceDeviceStorageException -> e.code
            is ManagedNodeStorageException -> e.code
            is ClientException -> e.code
            is ProvisionFailure -> e.code.code
            else -> "service_error"
        }

    // Best-effort revocation that survives cancellation; failures and timeouts are ignored.
    internal suspend fun revokeUnused(value: ServiceSession) {
        // NonCancellable lets the revoke run even if the caller is already cancelled. withTimeout
        // still caps it at 3000 ms, and its timeout exception is an Exception, so the catch
        // absorbs it.
        withContext(NonCancellable) {
            try {
                withTimeout(3000L) {
                    revoke(value)
                }
            } catch (e: Exception) {
                Unit
            }
        }
    }

    private data class PermissionRequest(
        val id: String,
        val token: String,
        val node: ServiceNode,
        val requestedAt: Instant,
    ) {

        /**
         * The string form prints none of the fields, so the token never appears when a request is
         * logged.
         */
        override fun toString(): String = "PermissionRequest(redacted)"
    }
}
