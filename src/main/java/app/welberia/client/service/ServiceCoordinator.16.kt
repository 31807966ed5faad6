/*
 * Keeps a service session's UI state in a StateFlow and loads admin audit log pages into it.
 * runAuditPage sends the session token, checks the session's expiry before and after the request,
 * and drops the result if the generation, audit epoch, token or account has changed. It then
 * checks the page and its continuation cursor and merges the new rows into state. Cursors accepted
 * during an epoch are kept in auditSeenCursors so that a repeated cursor is rejected.
 */
package app.welberia.client.service

import app.welberia.client.service.api.ServiceApi
import app.welberia.client.service.api.ServiceException
import app.welberia.client.service.api.ServiceSession
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Rows requested per audit call; a page with more rows than this is rejected.
 */
internal const val AUDIT_PAGE: Int = 50

/**
 * Cap on retained audit rows; reaching it marks the log exhausted instead of fetching more.
 */
internal const val MAX_AUDIT_EVENTS: Int = 2000

class ServiceCoordinator(
    private val api: ServiceApi?,
    private val administrator: Boolean,
    private val now: () -> Instant = { Instant.now() },
) {
    private val mutable = MutableStateFlow(ServiceUiState())
    val state: StateFlow<ServiceUiState> = mutable.asStateFlow()

    var generation: Long = 0
        private set

    // Every non-empty next cursor accepted so far; a repeat means the server is looping through
    // pages.
    private val auditSeenCursors: MutableSet<String> = mutableSetOf()
    private var auditGeneration: Long = 0

    var session: ServiceSession? = null
        private set

    // Loads one page of the admin audit log and merges it into the UI state.
    private suspend fun runAuditPage(
        active: ServiceSession,
        sessionGeneration: Long,
        epoch: Long,
        cursor: String?,
        append: Boolean,
    ) {
        // All four must still match, so a late response from an older session, token, account or
        // epoch is dropped.
        fun isCurrent(): Boolean = sessionGeneration == generation &&
            epoch == auditGeneration &&
            session?.token == active.token &&
            session?.account?.id == active.account.id
        try {
            // Expiry is checked again after the request because the wait may pass expiresAt.
            if (!now().isBefore(active.expiresAt)) throw ServiceException("unauthorized")
            val adminApi = api ?: throw ServiceException("unsupported")
            val page = adminApi.adminAudit(active.token, cursor, AUDIT_PAGE)
                ?: throw ServiceException("unsupported")
            // Throws CancellationException if the coroutine was cancelled during the request.
            currentCoroutineContext().ensureActive()
            if (!now().isBefore(active.expiresAt)) throw ServiceException("unauthorized")
            // Neither cursor nor rows are retained without the admin-active epoch.
            if (!isCurrent() || !state.value.auditOpen || !administrator || !active.account.admin) {
                return
            }
            if (page.events.size > AUDIT_PAGE) throw ServiceException("invalid_response")
            // A continuation must be a bounded opaque server token.
            page.nextCursor?.let {
                if (it.length > 4096 || it.any(Character::isISOControl)) {
                    throw ServiceException("invalid_response")
                }
            }
            // An empty cursor counts as the end of the log.
            val next = page.nextCursor?.takeIf { it.isNotEmpty() }
            // For example, cursor "a" answered with next "a", or any cursor already seen, is
            // rejected.
            if (next != null && (next == cursor || !auditSeenCursors.add(next))) {
                throw ServiceException("invalid_response")
            }
            val existing = if (append) state.value.auditEntries else emptyList()
            // Suppress only the duplicate produced by interleaved inserts across pages.
            val seen = existing.mapTo(mutableSetOf()) { it.id }
            // seen.add returns false for known ids, so repeats within this page are dropped as
            // well.
            val fresh = page.events.filter { seen.add(it.id) }
            // For example, 1990 retained plus 20 fresh is 2010, above 2000, so nothing is merged
            // and the log is marked exhausted.
            if (append && existing.size + fresh.size > MAX_AUDIT_EVENTS) {
                mutable.update { it.copy(auditError = null, auditExhausted = true) }
                return
            }
            val entries = existing + fresh
            // Never allocate a cursor fetch beyond the finite retained set.
            val exhausted = append && entries.size >= MAX_AUDIT_EVENTS && next != null
            mutable.update {
                it.copy(
                    auditEntries = entries,
                    auditCursor = next,
                    auditError = null,
                    auditExhausted = exhausted,
                )
            }
        } catch (failure: CancellationException) {
            // A cancelled read ends quietly; the loading flags are still reset below.
            return
        } catch (failure: Exception) {
            // Only a current read with the audit panel open reports its failure.
            if (!isCurrent() || !state.value.auditOpen) return
            val message = code(failure)
            // Auth codes go to expire; if expire throws, its own code becomes auditError.
            if (message in setOf("unauthorized", "forbidden", "admin_required")) {
                try {
                    expire(sessionGeneration)
                } catch (expiry: Exception) {
                    mutable.update { it.copy(auditError = code(expiry)) }
                }
            } else {
                mutable.update { it.copy(auditError = message) }
            }
        } finally {
            // A stale read leaves the loading flags to the read that replaced it.
            if (isCurrent()) {
                mutable.update { it.copy(auditLoading = false, auditAutoExhausted = false) }
            }
        }
    }

}
