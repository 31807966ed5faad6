/*
 * Anchors a lease expiry to the wall-clock instant and elapsed reading at acceptance, so both
 * validity and renewal timing can be judged on either clock.
 */
package app.welberia.client.service.connection

import app.welberia.client.service.api.ServiceException

import java.time.Duration
import java.time.Instant

internal class ServiceLeaseDeadline(
    val expiresAt: Instant,
    private val acceptedAt: Instant,
    private val acceptedElapsed: Long,
) {
    private val duration = Duration.between(acceptedAt, expiresAt).toMillis()

    // Leases must last between 1 ms and 24 hours.
    init { if (duration !in 1..86_400_000 || acceptedElapsed < 0) throw ServiceException("lease_expired") }

    // Checked against both wall clock and elapsed time so clock changes cannot extend the lease.
    fun valid(now: Instant, elapsed: Long) =
        !now.isBefore(acceptedAt) && now.isBefore(expiresAt) &&
            elapsed >= acceptedElapsed && elapsed - acceptedElapsed < duration

    /**
     * Renewal is due once an hour or less remains on either clock. A 2-hour lease becomes due
     * after 1 hour, and a 30-minute lease is due at once.
     */
    fun renewalDue(now: Instant, elapsed: Long) = valid(now, elapsed) &&
        (Duration.between(now, expiresAt).toMillis() <= 3_600_000L ||
            elapsed - acceptedElapsed >= duration - 3_600_000L)
}
