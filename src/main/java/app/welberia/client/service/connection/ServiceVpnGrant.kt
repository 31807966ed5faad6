/*
 * Pairs an initial lease with a suspend refresh callback and a revocation flag that stays false
 * once revoke clears it. awaitTermination suspends until the grant is revoked.
 */
package app.welberia.client.service.connection

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred

class ServiceVpnGrant(
    val initial: ServiceReadyLease,
    val refresh: suspend (Boolean) -> ServiceReadyLease?,
) {
    private val allowed = AtomicBoolean(true)
    private val terminated = CompletableDeferred<Unit>()
    fun valid(): Boolean = allowed.get()
    fun revoke() { allowed.set(false); terminated.complete(Unit) }
    suspend fun awaitTermination(): String { terminated.await(); return "access_revoked" }
    override fun toString() = "ServiceVpnGrant(secrets=redacted)"
}
