/*
 * Keeps one signed-in session with a generation counter and mirrors its account into a UI state
 * flow. Admin revalidation compares the caller's generation and token with the current ones after
 * every suspension, so a session that changed meanwhile is never overwritten. Store and state
 * writes happen together under a mutex, and failures expire a still-current session before a coded
 * ServiceException is thrown.
 */
package app.welberia.client.service

import app.welberia.client.service.api.ServiceApi
import app.welberia.client.service.api.ServiceException
import app.welberia.client.service.api.ServiceSession
import app.welberia.client.service.storage.ServiceSessionStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ServiceCoordinator(
    private val origin: String,
    private val store: ServiceSessionStore,
    private val api: ServiceApi?,
) {
    private val mutable = MutableStateFlow(ServiceUiState())
    /**
     * Serializes the save-then-publish step so the store and in-memory state are written as a
     * pair.
     */
    private val commits = Mutex()

    /**
     * Read here only as a snapshot check: any mismatch with expectedGeneration means the session
     * changed after the refresh began.
     */
    private var generation = 0L
    private var session: ServiceSession? = null

    /**
     * Re-reads the signed-in account. A still-matching admin account is saved into the session;
     * any other account expires it. Stale generations or tokens leave everything untouched.
     */
    private suspend fun refreshSelfAdminRole(active: ServiceSession, expectedGeneration: Long) {
        try {
            val service = api ?: throw ServiceException("unsupported")
            val account = service.me(active.token) ?: throw ServiceException("unsupported")
            currentCoroutineContext().ensureActive()
            // Re-checked after the network call, which may have suspended while the session
            // changed.
            if (generation != expectedGeneration || session?.token != active.token) return
            // A different account id, or the same id with admin false, expires the session.
            if (account.id != active.account.id || !account.admin) {
                expire(expectedGeneration)
                return
            }
            commits.withLock {
                currentCoroutineContext().ensureActive()
                if (generation != expectedGeneration || session?.token != active.token) return@withLock
                val updated = active.copy(account = account)
                store.save(origin, updated)
                currentCoroutineContext().ensureActive()
                // Checked again after saving so memory and UI are not set to a session that
                // changed during the save.
                if (generation != expectedGeneration || session?.token != active.token) return@withLock
                session = updated
                mutable.update { current ->
                    current.copy(account = account)
                }
            }
        } catch (error: CancellationException) {
            // Rethrown as-is so cancellation is never turned into admin_revalidation_failed.
            throw error
        } catch (error: Exception) {
            currentCoroutineContext().ensureActive()
            if (generation == expectedGeneration && session?.token == active.token) {
                try {
                    expire(expectedGeneration)
                } catch (cleanupError: Exception) {
                    // Preserve the original failure.
                }
            }
            // A null api gives code "unsupported"; any non-ServiceException becomes
            // admin_revalidation_failed.
            throw ServiceException(
                when (error) {
                    is ServiceException -> error.code
                    else -> "admin_revalidation_failed"
                },
            )
        }
    }
}
