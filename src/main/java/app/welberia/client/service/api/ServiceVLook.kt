/*
 * Holds a state string plus username, generation, code and nullable expiry and eligibility;
 * equality and hashing still cover all six fields.
 */
package app.welberia.client.service.api

import java.time.Instant

/** Only [state] appears in [toString]; the remaining fields are redacted. */
data class ServiceVLook(
    val state: String,
    val username: String,
    val generation: String,
    val code: String,
    val expiresAt: Instant?,
    val eligible: Boolean?,
) {
    override fun toString(): String =
        "ServiceVLook(state=$state, details=[redacted])"
}
