/*
 * Drives the admin user-management and audit panels of an account screen by publishing immutable
 * ServiceUiState snapshots through a StateFlow and launching API calls in the supplied scope. Each
 * kind of request bumps its own generation counter and cancels its previous Job before launching.
 * After suspending, each coroutine compares its captured generation, the session generation and
 * the session token, so a late reply from a superseded request is dropped instead of overwriting
 * newer state. Opening the audit view first tears down management and device state, and
 * refreshAudit resets the seen-cursor set before loading the first page with an empty cursor.
 */
package app.welberia.client.service

import app.welberia.client.service.api.ServiceAdminAccount
import app.welberia.client.service.api.ServiceApi
import app.welberia.client.service.api.ServiceDevices
import app.welberia.client.service.api.ServiceException
import app.welberia.client.service.api.ServiceSession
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

// This file holds one slice of ServiceCoordinator: the admin user-management
// refresh and the audit page open/close/refresh logic. The members below are
// declared in other slices and are only used here:
//
// val awaitingPermission: Boolean
// suspend fun expire(epoch: Long)
// fun openDevices()
// fun openUsers()
// suspend fun runAuditPage(active: ServiceSession, sessionGeneration: Long, epoch: Long, cursor: String, append: Boolean)
// fun cancelAutomaticRefresh()
// fun code(e: Exception): String
class ServiceCoordinator(
    private val scope: CoroutineScope,
    private val api: ServiceApi?,
    private val now: () -> Instant,
    private val administrator: Boolean,
    private val cancelManaged: () -> Unit,
) {
    /**
     * Every change goes through update, so coroutines finishing concurrently each apply copy to
     * the latest snapshot rather than to a stale read.
     */
    private val mutable = MutableStateFlow(ServiceUiState())
    val state: StateFlow<ServiceUiState> = mutable.asStateFlow()
    private var session: ServiceSession? = null
    private var generation = 0L
    /**
     * Incremented on every audit open, close and refresh, which invalidates any page load still in
     * flight.
     */
    private var auditGeneration = 0L
    private var auditTask: Job? = null
    /**
     * Cursors already requested for the current audit listing; it is cleared whenever the audit
     * generation changes.
     */
    private val auditSeenCursors = mutableSetOf<String>()
    /**
     * Incremented by selectUser, backUsers and openAudit; a management coroutine writes results
     * only while its captured value still matches.
     */
    private var managementGeneration = 0L
    private var managementTask: Job? = null
    /**
     * Runs only with the users panel open, the audit panel closed and nothing busy, and only when
     * both this coordinator and the session account are admin; the id must match exactly one entry
     * in adminAccounts, so an unknown or duplicated id does nothing.
     */
    fun selectUser(id: String) {
        val active = session ?: return
        val current = state.value
        if (
            current.auditOpen ||
            !current.usersOpen ||
            current.managementBusy ||
            current.busy ||
            !administrator ||
            !active.account.admin
        ) {
            return
        }
        val account = current.adminAccounts.singleOrNull { it.account.id == id } ?: return
        // Captured before launching so the coroutine can tell whether the session was replaced
        // while the request was pending.
        val expectedGeneration = generation
        managementGeneration += 1
        val requestGeneration = managementGeneration
        // With the counter bump this makes only the latest selection count: selecting A and then B
        // gives A generation 1 and B generation 2, so A's late reply fails the check below.
        managementTask?.cancel()
        // Devices are cleared so the previous user's list is not shown under the new selection
        // while loading.
        mutable.update {
            it.copy(
                managementBusy = true,
                managementError = null,
                selectedUserId = id,
                adminAccountDevices = null,
            )
        }
        managementTask = scope.launch {
            try {
                // A null api surfaces as ServiceException "unsupported" and goes through the
                // generic failure branch below.
                val firstPage: ServiceDevices = api?.adminAccountDevices(active.token, id)
                    ?: throw ServiceException("unsupported")
                // Throws CancellationException if the task was cancelled during the call; the
                // first catch below ends the coroutine quietly.
                ensureActive()
                if (
                    requestGeneration != managementGeneration ||
                    generation != expectedGeneration ||
                    session?.token != active.token
                ) return@launch
                // The page is accepted only when its revision matches the one seen at selection,
                // e.g. selected revision 4 and page revision 4 shows the devices, while page
                // revision 5 reloads the account list and reports a conflict.
                if (firstPage.revision == account.revision) {
                    // Re-read after the suspension because adminAccounts may have been replaced in
                    // the meantime.
                    val accountStillCurrent = state.value.adminAccounts.any {
                        it.account.id == id && it.revision == account.revision
                    }
                    if (accountStillCurrent) {
                        mutable.update {
                            it.copy(
                                managementBusy = false,
                                adminAccountDevices = firstPage,
                            )
                        }
                    }
                } else {
                    // api is non-null here because the first call would otherwise have thrown; the
                    // fresh list lets the UI show the newer revision next to the conflict code.
                    val accounts: List<ServiceAdminAccount> = api.adminAccounts(active.token)
                    ensureActive()
                    if (requestGeneration == managementGeneration) {
                        mutable.update {
                            it.copy(
                                managementBusy = false,
                                managementError = "management_conflict",
                                adminAccounts = accounts,
                            )
                        }
                    }
                }
            } catch (failure: CancellationException) {
                // Caught before Exception so that cancellation never reaches the error-reporting
                // branch.
                return@launch
            } catch (failure: Exception) {
                // A failure from a superseded request must not overwrite the state of the newer
                // one.
                if (requestGeneration != managementGeneration) return@launch
                if (
                    failure is ServiceException &&
                    failure.code in setOf("unauthorized", "forbidden")
                ) {
                    // The session is expired only if the failing request used the current session,
                    // so a failure from an older session cannot end a newer one.
                    if (generation == expectedGeneration && session?.token == active.token) {
                        // A failed expiry keeps the original failure as the reported error.
                        try {
                            expire(expectedGeneration)
                        } catch (ignored: Exception) {
                        }
                    }
                    if (session?.token != active.token) return@launch
                    // Closes the users panel and drops the loaded admin data once access is
                    // refused.
                    mutable.update {
                        it.copy(
                            usersOpen = false,
                            selectedUserId = null,
                            adminAccounts = emptyList(),
                            adminAccountDevices = null,
                        )
                    }
                }
                // Reached for every non-stale failure, auth failures included; code turns the
                // exception into the stored error string.
                mutable.update {
                    it.copy(
                        managementBusy = false,
                        managementError = code(failure),
                    )
                }
            }
        }
    }

    /**
     * Bumping the generation also discards a result or error whose coroutine is already past its
     * last cancellation point.
     */
    fun backUsers() {
        managementGeneration += 1
        managementTask?.cancel()
        managementTask = null
        mutable.update {
            it.copy(
                managementBusy = false,
                managementError = null,
                selectedUserId = null,
                adminAccountDevices = null,
            )
        }
    }

    /**
     * Reloads whichever panel is visible; devices is tested before users, and the audit panel is
     * left to refreshAudit.
     */
    fun refreshManagement() {
        val current = state.value
        when {
            current.auditOpen -> Unit
            current.devicesOpen -> openDevices()
            // selectUser rejects the call while managementBusy is set, so a refresh during a load
            // does nothing.
            current.usersOpen && current.selectedUserId != null -> selectUser(current.selectedUserId)
            current.usersOpen -> openUsers()
        }
    }
    /**
     * Automatic refresh is cancelled before any guard runs, so it stops even when opening is
     * refused.
     */
    fun openAudit() {
        cancelAutomaticRefresh()
        val active = session ?: return
        val current = state.value
        if (
            current.auditOpen ||
            current.busy ||
            current.managementBusy ||
            awaitingPermission ||
            current.phase != ServicePhase.Account ||
            !administrator ||
            !active.account.admin
        ) return
        // Both the audit and the management work are invalidated, so no in-flight reply can write
        // into the newly opened audit view.
        auditGeneration += 1
        auditTask?.cancel()
        auditTask = null
        auditSeenCursors.clear()
        managementGeneration += 1
        managementTask?.cancel()
        managementTask = null
        cancelManaged()
        mutable.update {
            it.copy(
                adminDevicesBusy = false,
                adminDevices = null,
                adminDeviceError = null,
                selectedDeviceId = null,
                devicesOpen = false,
                usersOpen = false,
                selectedUserId = null,
                renameDeviceId = null,
                devicesError = null,
                adminAccounts = emptyList(),
                adminAccountDevices = null,
                managementBusy = false,
                auditOpen = true,
                auditEntries = emptyList(),
                auditNextCursor = null,
                auditBusy = false,
                auditLoadingMore = false,
                auditError = null,
                auditTruncated = false,
            )
        }
        // Performs the first-page load, re-checking session state and expiry under its own guards.
        refreshAudit()
    }
    fun closeAudit() {
        if (state.value.auditOpen) closeAuditState()
    }

    /**
     * The generation bump invalidates a page load still in flight, even if cancellation arrives
     * late.
     */
    private fun closeAuditState() {
        auditGeneration += 1
        auditTask?.cancel()
        auditTask = null
        auditSeenCursors.clear()
        mutable.update {
            it.copy(
                auditOpen = false,
                auditEntries = emptyList(),
                auditNextCursor = null,
                auditBusy = false,
                auditLoadingMore = false,
                auditError = null,
                auditTruncated = false,
            )
        }
    }
    /**
     * Reloads the audit from its first page; it is refused once the session is no longer strictly
     * before expiresAt.
     */
    fun refreshAudit() {
        val active = session ?: return
        val current = state.value
        if (
            !current.auditOpen ||
            current.phase != ServicePhase.Account ||
            current.busy ||
            !administrator ||
            !active.account.admin ||
            !now().isBefore(active.expiresAt)
        ) return
        auditGeneration += 1
        auditTask?.cancel()
        auditSeenCursors.clear()
        // The empty string is the first-page cursor passed below, so it is recorded as already
        // requested.
        auditSeenCursors.add("")
        val requestGeneration = auditGeneration
        val expectedGeneration = generation
        // Existing entries are not cleared here; only the busy, error and truncation flags are
        // reset.
        mutable.update {
            it.copy(
                auditBusy = true,
                auditLoadingMore = false,
                auditError = null,
                auditTruncated = false,
            )
        }
        auditTask = scope.launch { runAuditPage(active, expectedGeneration, requestGeneration, "", append = false) }
    }

}
