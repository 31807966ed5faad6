/*
 * Carries the enrollment id, profile and expiry that a lease binds to, and keeps toString from
 * printing them.
 */
package app.welberia.client.service.connection

import app.welberia.client.model.WelbeRiaProfile

import java.time.Instant

class ServiceReadyLease(
    val enrollmentId: String,
    val profile: WelbeRiaProfile,
    val expiresAt: Instant,
) {
    override fun toString() = "ServiceReadyLease(secrets=redacted)"
}
