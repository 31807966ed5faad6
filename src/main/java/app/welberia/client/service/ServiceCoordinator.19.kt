/*
 * Runs account-management actions and the managed-node panel over one shared MutableStateFlow of
 * ServiceUiState. mutateManagement starts one management operation at a time, tagging it with a
 * stable operation id per key, then reloads the admin account list or the own-device list through
 * reloadManagement. Two counters, generation and managementGeneration, along with the session
 * token, are captured when work starts and checked again after each suspension, so results that
 * arrive late are dropped. closeManagedNode bumps both counters and cancels both jobs when a
 * managed step is still busy.
 */
package app.welberia.client.service

import app.welberia.client.service.api.ServiceApi
import app.welberia.client.service.api.ServiceDevices
import app.welberia.client.service.api.ServiceException
import app.welberia.client.service.api.ServiceSession
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ServiceCoordinator(
    val api: ServiceApi?,
    private val scope: CoroutineScope,
    private val managedLauncher: ManagedLauncher,
    private val loadOwnDeviceId: suspend (ServiceSession, ServiceDevices) -> String?,
    val administrator: Boolean,
    private val cancelManaged: () -> Unit,
) {
    /**
     * Public writable flow; the methods here read it through the read-only state view and write it
     * with atomic update calls.
     */
    val mutable = MutableStateFlow(ServiceUiState())
    private val state: StateFlow<ServiceUiState> = mutable.asStateFlow()
    var session: ServiceSession? = null
    var generation = 0L
    var managementGeneration = 0L
    private var task: Job? = null
    private var managementTask: Job? = null
    /**
     * Maps a caller key to its operation id, so repeated calls with the same key send the same id.
     * Insertion order is kept.
     */
    val managementOperations = LinkedHashMap<String, String>()

    /**
     * epoch must equal the managementGeneration captured by the caller, or every state write is
     * skipped. The users panel takes priority over the devices panel, and with neither open
     * nothing is loaded.
     */
    suspend fun reloadManagement(active: ServiceSession, epoch: Long) {
        val currentGeneration = generation
        if (state.value.usersOpen) {
            val accounts = api?.adminAccounts(active.token) ?: throw ServiceException("unsupported")
            currentCoroutineContext().ensureActive()
            // The list is dropped if a newer management call started, the outer generation moved,
            // or the session token changed while the request was suspended.
            if (epoch != managementGeneration || generation != currentGeneration || session?.token != active.token) return
            val selectedId = state.value.selectedUserId
            // singleOrNull yields null when the id is missing or appears twice, which then clears
            // the selection.
            val selected = selectedId?.let { id -> accounts.singleOrNull { it.account.id == id } }
            val selectedDevices = selected?.let {
                api.adminAccountDevices(active.token, it.account.id)
            }
            currentCoroutineContext().ensureActive()
            if (epoch != managementGeneration || generation != currentGeneration || session?.token != active.token) return
            val devicesAreCurrent =
                selected != null && selectedDevices != null && selectedDevices.revision == selected.revision
            mutable.update { current ->
                current.copy(
                    adminAccounts = accounts,
                    selectedUserId = selected?.let { selectedId },
                    selectedAccountDevices = selectedDevices.takeIf { devicesAreCurrent },
                    errorCode = if (selected != null && !devicesAreCurrent) "management_conflict"
                    else current.errorCode,
                    managementBusy = false,
                )
            }
            return
        }
        if (!state.value.devicesOpen) return
        val devices = api?.devices(active.token) ?: throw ServiceException("unsupported")
        currentCoroutineContext().ensureActive()
        val deviceId = loadOwnDeviceId(active, devices)
        currentCoroutineContext().ensureActive()
        if (epoch != managementGeneration || generation != currentGeneration || session?.token != active.token) return
        mutable.update {
            it.copy(
                ownDeviceId = deviceId,
                devices = devices,
                managementBusy = false,
            )
        }
    }

    private fun mutateManagement(
        key: String,
        disconnectAfter: Boolean = false,
        afterSuccess: suspend (Long) -> Unit = {},
        operation: suspend (String) -> Unit,
    ) {
        val active = session ?: return
        // Remembered operation ids are capped; a new key beyond the cap is rejected.
        if (managementOperations.size >= 64 && key !in managementOperations) {
            mutable.update { it.copy(errorCode = "management_operation_unknown") }
            return
        }
        val activeGeneration = generation
        val operationId = managementOperations.getOrPut(key) { UUID.randomUUID().toString() }
        // Raising the counter makes an older task's finally block skip clearing managementBusy. If
        // task A captured 3 and this call makes it 4, A sees 3 != 4 and leaves the busy flag and
        // managementTask to the newer task.
        managementGeneration += 1
        val currentGeneration = managementGeneration
        managementTask?.cancel()
        mutable.update { it.copy(errorCode = null, managementBusy = true) }
        managementTask = scope.launch {
            try {
                operation(operationId)
                coroutineContext.ensureActive()
                afterSuccess(activeGeneration)
                if (disconnectAfter) managedLauncher.disconnect()
            } catch (error: ManagedLockUnavailableException) {
                coroutineContext.ensureActive()
                if (activeGeneration == generation) {
                    mutable.update { it.copy(errorCode = error.code) }
                }
                return@launch
            } catch (error: ServiceException) {
                coroutineContext.ensureActive()
                if (activeGeneration == generation) {
                    // After a ServiceException the key's id is discarded, so the next call with
                    // that key gets a fresh UUID. After the other failure kinds the id is kept for
                    // reuse.
                    managementOperations.remove(key)
                    mutable.update { it.copy(errorCode = error.code) }
                }
                return@launch
            } catch (error: Exception) {
                coroutineContext.ensureActive()
                if (activeGeneration == generation) {
                    mutable.update { it.copy(errorCode = "unknown_error") }
                }
                return@launch
            } finally {
                if (currentCoroutineContext()[Job] === currentCoroutineContext()[Job]) {
                    // Runs without cancellation, so a cancelled task can still reload and clear
                    // the busy flag while its outer generation is current. Reload failures of any
                    // kind are ignored.
                    withContext(NonCancellable) {
                        if (activeGeneration == generation) {
                            try {
                                reloadManagement(active, currentGeneration)
                            } catch (_: CancellationException) {
                            } catch (_: ServiceException) {
                            } catch (_: Exception) {
                            }
                        }
                        if (currentGeneration == managementGeneration) {
                            mutable.update { it.copy(managementBusy = false) }
                            managementTask = null
                        }
                    }
                }
            }
            // Reached only after success, because every catch branch returns early.
            managementOperations.remove(key)
        }
    }

    fun openManagedNode() {
        cancelAutomaticRefresh()
        // Opening is refused while any other panel or busy flag is set, or unless both this
        // coordinator and the session account are admin in the Account phase.
        if (
            state.value.auditOpen ||
            state.value.busy ||
            state.value.managementBusy ||
            state.value.devicesOpen ||
            state.value.usersOpen ||
            !administrator ||
            session?.account?.admin != true ||
            state.value.phase != ServicePhase.Account
        ) {
            return
        }
        mutable.update {
            it.copy(
                managedOpen = true,
                errorCode = null,
                notice = null,
                managedStep = null,
                managedOperation = null,
                managedProgress = null,
            )
        }
    }

    fun closeManagedNode() {
        if (!state.value.managedOpen) return
        // Only an in-flight managed step triggers cancellation. Bumping both counters makes any
        // pending reload or error report from the cancelled jobs fail its generation checks.
        if (state.value.managedStep != null && state.value.busy) {
            generation += 1
            task?.cancel()
            task = null
            managementGeneration += 1
            managementTask?.cancel()
            managementTask = null
            cancelManaged()
        }
        // The panel state is always reset and passwordEpoch is incremented, even when no
        // cancellation happened.
        mutable.update {
            it.copy(
                managedOpen = false,
                managedStep = null,
                managedOperation = null,
                managedProgress = null,
                managedVerifiedHiddenTrial = false,
                passwordEpoch = it.passwordEpoch + 1,
            )
        }
    }

}
