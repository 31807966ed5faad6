/*
 * Runs an administrator's save of a node's country on a background IO scope and publishes
 * progress, errors and node lists through one state flow. A save first checks the session, admin
 * role, busy and saved flags and the ISO country code. It then launches a job that calls the API
 * with an operation id kept per request key. On success it clears the metadata, marks the save
 * done and starts a refresh that reloads both node lists. Each job checks its epoch and session
 * token before writing, so only the newest request of the current session changes state.
 */
package app.welberia.client.service

import app.welberia.client.service.api.ServiceApi
import app.welberia.client.service.api.ServiceException
import app.welberia.client.service.api.ServiceSession
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Coordinates the service session and the administrator's node country editor.
 */
class ServiceCoordinator(
    private val api: ServiceApi? = null,
    private val now: () -> Instant = { Instant.now() },
    private val administrator: Boolean
) {
    // The SupervisorJob stops one failed child from cancelling the scope, and the API calls run on
    // the IO dispatcher.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutable = MutableStateFlow(
        ServiceUiState(authState = ServiceAuthState.Loading)
    )
    // Read-only view for observers; every write goes through mutable.update.
    val state: StateFlow<ServiceUiState> = mutable

    // Jobs compare this session's token with the token they started with and drop their result
    // when it differs.
    private var session: ServiceSession? = null
    // Epochs make results of older country requests harmless once a newer one starts.
    private var countryEpoch = 0L
    // Holds the most recently launched save or refresh job; each launch overwrites it.
    private var countryJob: Job? = null
    // Operation ids per account, node, revisions and country, reused on retries.
    private val countryOperations = mutableMapOf<String, String>()

    fun saveNodeCountry(country: String) {
        val scheduledSession = session ?: return
        val metadata = state.value.countryMetadata ?: return
        if (!administrator || !scheduledSession.account.admin) return
        if (state.value.account?.admin != true || state.value.countryBusy ||
            state.value.countrySaved) return
        if (country !in java.util.Locale.getISOCountries()) return
        // For example, account a1, node n7, node revision 3, revision 5 and country DE give the
        // key "a1:n7:3:5:DE".
        val operationKey = listOf(
            scheduledSession.account.id,
            metadata.nodeId, metadata.nodeRevision, metadata.revision, country
        ).joinToString(":")
        // A repeat with identical values reuses the same id. A changed revision or country builds
        // a new key, so it gets a new id.
        val operationId = countryOperations.getOrPut(operationKey) {
            java.util.UUID.randomUUID().toString()
        }
        // If countryEpoch was 4, this job keeps 5. Any later request raises it to 6, and this
        // job's checks then fail.
        val epoch = ++countryEpoch
        // Setting busy before the launch makes a second call return at the busy guard until this
        // job finishes.
        mutable.update { it.copy(countryBusy = true, countryError = null) }
        countryJob = scope.launch {
            try {
                // Uses the injected clock; a session at or past expiresAt is treated as
                // unauthorized.
                if (!now().isBefore(scheduledSession.expiresAt)) throw ServiceException("unauthorized")
                // A null api falls through to the elvis operator and fails as unsupported.
                api?.setNodeCountry(
                    scheduledSession.token,
                    metadata.nodeId,
                    operationId,
                    metadata.nodeRevision,
                    metadata.revision,
                    country
                ) ?: throw ServiceException("unsupported")
                // Throws CancellationException if the job was cancelled while the call ran; that
                // exception keeps the operation key.
                ensureActive()
                if (epoch != countryEpoch || this@ServiceCoordinator.session?.token != scheduledSession.token) return@launch
                if (state.value.account?.admin != true) return@launch
                // The key is removed only after a confirmed save, so a later save with the same
                // values gets a new id.
                countryOperations.remove(operationKey)
                mutable.update {
                    // countrySaved true blocks further saves until the refresh resets it.
                    it.copy(
                        countryMetadata = null,
                        countryBusy = false,
                        countrySaved = true)
                }
                // Re-read the node lists from the server after the save.
                refreshSavedCountry(scheduledSession)
            } catch (error: CancellationException) {
                // Cancelled: the operation key stays for a later retry.
            } catch (error: Exception) {
                if (epoch != countryEpoch || this@ServiceCoordinator.session?.token != scheduledSession.token) return@launch
                val code = code(error)
                // Authorization failures go to closeNodeCountry and set the top-level error
                // instead of countryError.
                if (code in setOf("unauthorized", "forbidden")) {
                    closeNodeCountry()
                    mutable.update {
                        it.copy(error = code)
                    }
                } else if (code == "conflict") {
                    // Stale revision: drop the operation and reload the node country.
                    countryOperations.remove(operationKey)
                    mutable.update {
                        it.copy(countryMetadata = null, countryBusy = false)
                    }
                    // The true argument is passed as is to reloadNodeCountry.
                    reloadNodeCountry(true)
                } else {
                    // Other failures keep the operation key so a retry reuses it.
                    mutable.update {
                        // Only not_found and unsupported are shown as they are; any other code
                        // becomes country_operation_unknown.
                        it.copy(
                            countryBusy = false,
                            countryError = code.takeIf { value ->
                                value in setOf("not_found", "unsupported")
                            } ?: "country_operation_unknown")
                    }
                }
            }
        }
    }

    // Takes a new epoch, which supersedes the save's epoch and any older job.
    private fun refreshSavedCountry(session: ServiceSession) {
        val epoch = ++countryEpoch
        mutable.update { it.copy(
            countryBusy = true,
            countryError = null) }
        countryJob = scope.launch {
            try {
                // When called from a successful save, api is non-null, because a null api fails
                // earlier as unsupported.
                val nodes = api!!.adminNodes(session.token)
                // Only approved accounts get their own node list.
                val devices =
                    if (state.value.account?.status != "approved") emptyList()
                    else api.nodes(session.token)
                ensureActive()
                // The result is also dropped if the account is no longer an admin.
                if (epoch != countryEpoch || this@ServiceCoordinator.session?.token != session.token ||
                    state.value.account?.admin != true) return@launch
                // Resetting countrySaved and countryNode re-enables saving for a freshly chosen
                // node.
                mutable.update { it.copy(
                    nodes = devices,
                    adminNodes = nodes,
                    countryNode = null,
                    countryMetadata = null,
                    countryBusy = false,
                    countrySaved = false) }
            } catch (error: CancellationException) {
                // Cancellation is ignored.
            } catch (error: Exception) {
                if (epoch != countryEpoch || this@ServiceCoordinator.session?.token != session.token) return@launch
                val code = code(error)
                if (code in setOf("unauthorized", "forbidden")) {
                    closeNodeCountry()
                    mutable.update { it.copy(
                        error = code) }
                } else {
                    // The saved state is left as it is; only the busy flag and a refresh error are
                    // set.
                    mutable.update { it.copy(
                        countryBusy = false,
                        countryError = "country_saved_refresh_failed") }
                }
            }
        }
    }
}
