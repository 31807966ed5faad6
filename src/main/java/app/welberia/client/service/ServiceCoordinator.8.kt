/*
 * Runs a background refresh of the current service session and keeps late results from older runs
 * out of the UI state. refresh reads the shared state flow and local session fields, takes an
 * epoch from the begin helpers, marks the state refreshing, then launches refreshCurrent in the
 * scope and always hands the epoch to finish.
 */
package app.welberia.client.service

import app.welberia.client.service.api.ServiceApi
import app.welberia.client.service.api.ServiceSession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class ServiceCoordinator(
    private val api: ServiceApi?,
    private val scope: CoroutineScope,
    private val mutableState: MutableStateFlow<ServiceUiState>,
) {
    private val state: StateFlow<ServiceUiState> = mutableState
    /**
     * Compared with a task's epoch so that only the latest refresh writes its error into state.
     */
    private var generation = 0L
    private var task: Job? = null

    private var session: ServiceSession? = null


    fun refresh(automatic: Boolean) {
        val current = state.value
        // Any busy flag, open dialog, pending permission, missing session or missing api blocks
        // the refresh, and an automatic one is also skipped while the managed view is open.
        if (
            current.busy ||
            current.catalogRefreshing ||
            current.countryNodeId != null ||
            current.phonePairing != null ||
            current.managementBusy ||
            current.devicesOpen ||
            current.usersOpen ||
            current.auditOpen ||
            awaitingPermission ||
            session == null ||
            api == null ||
            (automatic && current.managedOpen)
        ) {
            return
        }
        // An automatic refresh keeps the notice already shown, while a manual one clears it.
        val noticeCode = if (automatic) current.noticeCode else null
        val epoch = if (automatic) beginAutomaticRefresh() else begin(ServicePhase.Account, blocking = true)
        mutableState.update { it.copy(refreshing = true, noticeCode = noticeCode) }
        task = scope.launch {
            try {
                refreshCurrent(epoch)
            } catch (e: CancellationException) {
                // Cancellation ends the refresh without reporting an error.
            } catch (error: Exception) {
                if (epoch == generation) {
                    mutableState.update { it.copy(accountCode = code(error)) }
                }
            } finally {
                // Runs after success, failure and cancellation alike, with the same epoch.
                finish(epoch)
            }
        }
    }

}
