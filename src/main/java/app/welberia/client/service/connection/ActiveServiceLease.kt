/*
 * Tracks whether an accepted VPN grant is still usable by combining the grant's revocation flag
 * with a deadline taken from its initial expiry and the clocks at construction. Every method locks
 * on the instance.
 */
package app.welberia.client.service.connection

import app.welberia.client.service.api.ServiceException

import java.time.Instant

internal class ActiveServiceLease(
    val grant: ServiceVpnGrant,
    private val now: () -> Instant,
    private val elapsed: () -> Long,
) {
    private var deadline = ServiceLeaseDeadline(
        grant.initial.expiresAt,
        now(),
        elapsed(),
    )

    @Synchronized fun valid() = grant.valid() && deadline.valid(now(), elapsed())
    @Synchronized fun renewalDue() = deadline.renewalDue(now(), elapsed())

    /**
     * The validity check runs before the binding check, so an expired lease reports lease_expired
     * even if its enrollment or profile also differs.
     */
    @Synchronized fun confirm(lease: ServiceReadyLease) {
        if (!valid()) throw ServiceException("lease_expired")
        if (lease.enrollmentId != grant.initial.enrollmentId ||
            lease.profile != grant.initial.profile
        ) throw ServiceException("profile_binding_mismatch")
        // A changed expiry restarts the deadline from the current clocks.
        if (lease.expiresAt != deadline.expiresAt)
            deadline = ServiceLeaseDeadline(lease.expiresAt, now(), elapsed())
    }
}
