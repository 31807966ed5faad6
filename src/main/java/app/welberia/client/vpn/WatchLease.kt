/*
 * Polls the lease every 250 ms while the coroutine is active and the generation still matches the
 * token. Once valid() turns false, it calls endLease with "lease_expired" and returns, so endLease
 * runs at most once per watch.
 */
package app.welberia.client.vpn

import app.welberia.client.service.connection.ActiveServiceLease

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun WelbeRiaVpnService.watchLease(
    token: Long,
    lease: ActiveServiceLease,
    ownerJob: Job,
) {
    while (coroutineContext.isActive && generation.get() == token) {
        if (lease.valid().not()) {
            endLease(token, ownerJob, lease, "lease_expired")
            return
        }
        delay(250)
    }
}
