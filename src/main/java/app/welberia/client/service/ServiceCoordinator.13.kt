/*
 * Drives the devices and users panels through one shared management slot. Each open bumps
 * managementGeneration, cancels the previous managementTask, resets the panel fields in mutable
 * and launches a fetch that captures the session and the account generation. A fetched result is
 * written only if the management counter, the account generation and the session token all still
 * match what was captured, so a later close or open silently drops it. Close calls bump the
 * counter and cancel the task before clearing state. Unauthorized or forbidden failures pass the
 * captured generation to expire before the panel is shut.
 */
package app.welberia.client.service

import app.welberia.client.service.api.ServiceApi
import app.welberia.client.service.api.ServiceDevices
import app.welberia.client.service.api.ServiceException
import app.welberia.client.service.api.ServiceSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

// Opens and closes the devices and users management screens and loads their data
// in the background, discarding stale results.
class ServiceCoordinator(
    private val state: StateFlow<ServiceUiState>,
    private val scope: CoroutineScope,
    private val mutable: MutableStateFlow<ServiceUiState>,
    private var session: ServiceSession?,
    private var generation: Long,
    private var managementGeneration: Long,
    private var managementTask: Job?,
    private val api: ServiceApi?,
    private val administrator: Boolean,
    private val loadOwnDeviceId: suspend (ServiceSession, ServiceDevices) -> String?,
) {
    /**
     * Automatic refresh is cancelled before any guard, so even a refused open stops it; a null
     * session, an open audit, a busy flag, a running management load, a pending permission or a
     * phase other than Account makes the call a no-op.
     */
    fun openDevices() {
        cancelAutomaticRefresh()
        val captured = session ?: return
        if (state.value.auditOpen || state.value.busy || state.value.managementBusy || awaitingPermission || state.value.phase != ServicePhase.Account) return
        val account = generation
        // The pre-increment gives this load its own ticket: with the counter at 4 this load holds
        // 5, and any later open or close moves it to 6, making this load's result stale.
        val management = ++managementGeneration
        managementTask?.cancel()
        // Clearing devices and setting managementBusy before launch means the panel shows loading
        // rather than a previous list.
        mutable.update {
            it.copy(
                error = null,
                devicesOpen = true,
                usersOpen = false,
                selectedAccount = null,
                devices = null,
                ownDeviceId = null,
                managementBusy = true,
            )
        }
        managementTask = scope.launch {
            try {
                // A missing api is raised as a ServiceException with code unsupported, so it
                // reaches the same error path as a server failure.
                val devices = api?.devices(captured.token) ?: throw ServiceException("unsupported")
                // Checking for cancellation between suspending steps stops a closed panel from
                // going on to load the own device id.
                currentCoroutineContext().ensureActive()
                val ownId = loadOwnDeviceId(captured, devices)
                currentCoroutineContext().ensureActive()
                // A failed check means a newer open, a close, or a new account or session took
                // over; the result is dropped and managementBusy is left to whichever call
                // superseded this one.
                if (management != managementGeneration || generation != account || session?.token != captured.token) return@launch
                mutable.update {
                    it.copy(
                        devices = devices,
                        ownDeviceId = ownId,
                        managementBusy = false,
                    )
                }
            } catch (fault: CancellationException) {
                // Cancelled by a newer request; the state is left to it.
            } catch (fault: Exception) {
                // Only the current ticket may report a failure; a stale one is ignored.
                if (management != managementGeneration) return@launch
                // expire runs only while the captured account and token are still current, and any
                // exception it throws is swallowed, so the panel still receives its error.
                if (fault is ServiceException && fault.code in setOf("unauthorized", "forbidden")) {
                    if (account == generation && session?.token == captured.token) {
                        try {
                            expire(account)
                        } catch (ignored: Exception) {
                        }
                    }
                    // If the token changed, for example through expire, the new session owns the
                    // state and nothing more is written.
                    if (session?.token != captured.token) return@launch
                    mutable.update {
                        it.copy(
                            devicesOpen = false,
                            devices = null,
                            ownDeviceId = null,
                        )
                    }
                }
                // Reached by every failure from the current ticket; for an auth failure the panel
                // has already been closed above.
                mutable.update { it.copy(error = code(fault), managementBusy = false) }
            }
        }
    }

    /**
     * Returning when the panel is closed matters because the slot is shared: bumping the counter
     * here would cancel a users load.
     */
    fun closeDevices() {
        if (!state.value.devicesOpen) return
        // Bumping the ticket before cancelling makes a task already past its last suspension point
        // fail its check instead of refilling the closed panel.
        managementGeneration++
        managementTask?.cancel()
        managementTask = null
        mutable.update {
            it.copy(
                devicesOpen = false,
                devices = null,
                ownDeviceId = null,
                managementBusy = false,
            )
        }
    }

    fun openUsers() {
        cancelAutomaticRefresh()
        val captured = session ?: return
        // Same guards as openDevices, plus both the coordinator's administrator flag and the
        // session account's admin flag must be set.
        if (state.value.auditOpen || state.value.busy || state.value.managementBusy || awaitingPermission || state.value.phase != ServicePhase.Account || !administrator || !captured.account.admin) return
        val account = generation
        val management = ++managementGeneration
        managementTask?.cancel()
        mutable.update {
            it.copy(
                error = null,
                devicesOpen = false,
                usersOpen = true,
                selectedAccount = null,
                administrationAccounts = emptyList(),
                administrationError = null,
                managementBusy = true,
            )
        }
        managementTask = scope.launch {
            try {
                val accounts = api?.adminAccounts(captured.token) ?: throw ServiceException("unsupported")
                ensureActive()
                // Same three-way freshness check as the devices load; a stale result is dropped
                // without touching managementBusy.
                if (management == managementGeneration && generation == account && session?.token == captured.token) {
                    mutable.update {
                        it.copy(
                            administrationAccounts = accounts,
                            managementBusy = false,
                        )
                    }
                }
            } catch (fault: CancellationException) {
                // Cancelled by a newer request; the state is left to it.
            } catch (fault: Exception) {
                if (management != managementGeneration) return@launch
                if (fault is ServiceException && fault.code in setOf("unauthorized", "forbidden")) {
                    if (account == generation && session?.token == captured.token) {
                        try {
                            expire(account)
                        } catch (ignored: Exception) {
                        }
                    }
                    // A replaced session owns the state; otherwise the users panel is shut and its
                    // lists cleared before the error is shown.
                    if (session?.token != captured.token) return@launch
                    mutable.update {
                        it.copy(
                            usersOpen = false,
                            selectedAccount = null,
                            administrationAccounts = emptyList(),
                            administrationError = null,
                        )
                    }
                }
                mutable.update { it.copy(error = code(fault), managementBusy = false) }
            }
        }
    }

    fun closeUsers() {
        // Like closeDevices, returning early keeps a devices load in the shared slot from being
        // cancelled.
        if (!state.value.usersOpen) return
        managementGeneration++
        managementTask?.cancel()
        managementTask = null
        mutable.update {
            it.copy(
                usersOpen = false,
                selectedAccount = null,
                administrationAccounts = emptyList(),
                administrationError = null,
                managementBusy = false,
            )
        }
    }

}
