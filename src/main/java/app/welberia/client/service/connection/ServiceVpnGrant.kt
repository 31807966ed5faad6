/*
 * Pairs an initial lease with a suspend refresh callback and a revocation flag that stays false
 * once revoke clears it.
 */
package app.welberia.client.service.connection

import java.util.concurrent.atomic.AtomicBoolean

internal class ServiceVpnGrant(
    val initial: ServiceReadyLease,
    val refresh: suspend (Boolean) -> ServiceReadyLease,
) {
    private val allowed = AtomicBoolean(true)
    fun valid(): Boolean = allowed.get()
    fun revoke() = allowed.set(false)
    override fun toString() = "ServiceVpnGrant(secrets=redacted)"
}
