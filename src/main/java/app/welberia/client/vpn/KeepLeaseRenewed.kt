/*
 * Refreshes the grant every 30 seconds while the coroutine is active, the generation matches and
 * the lease is valid. When a refresh returns a value, that value confirms the lease. A refresh
 * that returns null leaves the lease unconfirmed, and the loop goes on. The listed transient
 * service codes also keep the loop running. Any other service code, or any other exception, ends
 * the lease through endLease and returns.
 */
package app.welberia.client.vpn

import app.welberia.client.service.api.ServiceException
import app.welberia.client.service.connection.ActiveServiceLease
import app.welberia.client.service.connection.ServiceVpnGrant

import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun WelbeRiaVpnService.keepLeaseRenewed(
    token: Long,
    lease: ActiveServiceLease,
    grant: ServiceVpnGrant,
    ownerJob: Job,
) {
    while (coroutineContext.isActive && generation.get() == token &&
        lease.valid()
    ) {
        delay(30_000)
        // The 30-second delay can outlast a disconnect or a lease expiry, so both are checked
        // again before refreshing.
        if (generation.get() != token ||
            lease.valid().not()
        ) return
        try {
            grant.refresh(lease.renewalDue())?.let {
                lease.confirm(it)
            }
        } catch (error: CancellationException) {
            // Rethrown so that cancelling the coroutine stops the loop instead of falling into the
            // generic handler.
            throw error
        } catch (error: ServiceException) {
            // Transient failures keep the lease; any other code ends it.
            when (error.code) {
                "network_error", "busy", "rate_limited", "internal_error", "service_error", "node_confirmation_timeout" -> Unit
                else -> {
                    endLease(token, ownerJob, lease, error.code)
                    return
                }
            }
        } catch (_: Exception) {
            // Failures that are not ServiceException carry no code, so they end the lease with
            // "service_error".
            endLease(token, ownerJob, lease, "service_error")
            return
        }
    }
}
