/*
 * Registers the user first if asked, then logs in and hands the session to completeAuthentication,
 * tagged with the attempt's epoch. Cancellation is checked after each remote step, but completion
 * runs non-cancellable so it is not cut off midway. The finally block always wipes the password,
 * revokes any session left uncompleted, and calls finish.
 */
package app.welberia.client.service

import app.welberia.client.service.api.ServiceException
import app.welberia.client.service.api.ServiceSession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun ServiceCoordinator.authenticate(
    register: Boolean,
    trialCode: String?,
    email: String,
    password: CharArray,
    epoch: Long,
    scope: CoroutineScope
) {
    var session: ServiceSession? = null
    var completed = false
    var claim: String? = null
    try {
        if (register) {
            if (administrator) throw ServiceException("admin_required")
            if (deviceClaim == null) {
                if (!trialCode.isNullOrBlank()) {
                    throw ServiceException("device_claim_unavailable")
                }
                // Copies are passed so the original array stays intact for the later login call.
                api.register(email, password.copyOf())
            } else {
                claim = deviceClaim.invoke()
                api.registerWithClaim(
                    email,
                    password.copyOf(),
                    claim,
                    trialCode?.trim()?.takeIf { it.isNotEmpty() }
                )
            }
            scope.ensureActive()
        }
        session = api.login(email, password)
        scope.ensureActive()
        claim?.let { api.bindDeviceClaim(session.token, it) }
        scope.ensureActive()
        if (administrator && !session.account.admin) throw ServiceException("admin_required")
        // Expiry equal to now already counts as expired.
        if (!now().isBefore(session.expiresAt)) throw ServiceException("login_session_expired")
        withContext(NonCancellable) {
            completed = completeAuthentication(epoch, session)
        }
        scope.ensureActive()
        if (completed) refreshCurrent(epoch)
    } catch (e: CancellationException) {
        // A cancelled attempt ends quietly; cleanup still runs below.
    } catch (e: Exception) {
        // Errors from an attempt whose epoch no longer matches generation are dropped.
        if (epoch == generation) mutable.update {
            it.copy(error = code(e))
        }
    } finally {
        password.fill('\u0000')
        // A session from a failed admin or expiry check is revoked here.
        if (!completed) session?.let { revokeUnused(it) }
        finish(epoch)
    }
}
