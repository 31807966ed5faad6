/*
 * Calls ensureToken for the token, then stores the lease as the service's activeLease.
 */
package app.welberia.client.vpn

import app.welberia.client.service.connection.ActiveServiceLease

internal suspend fun WelbeRiaVpnService.adoptLease(
    token: Long,
    lease: ActiveServiceLease,
) {
    ensureToken(token)
    activeLease = lease
}
