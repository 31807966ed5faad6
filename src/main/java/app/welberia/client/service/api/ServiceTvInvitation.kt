/*
 * Carries a request id, display code and expiry; toString redacts every field.
 */
package app.welberia.client.service.api

import java.time.Instant

data class ServiceTvInvitation(
    val requestId: String,
    val displayCode: String,
    val expiresAt: Instant,
) {
    override fun toString(): String = "ServiceTvInvitation([redacted])"
}
