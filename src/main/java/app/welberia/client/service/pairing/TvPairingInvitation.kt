/*
 * Holds an invitation's request id, display code and expiry, and toString shows no field.
 */
package app.welberia.client.service.pairing

import java.time.Instant

data class TvPairingInvitation(
    val requestId: String,
    val displayCode: String,
    val expiresAt: Instant,
) {
    override fun toString(): String = "TvPairingInvitation([REDACTED])"
}
