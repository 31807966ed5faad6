/*
 * Account record whose toString redacts the id and email, so a logged account shows only admin,
 * status, deviceLimit and expiresAt.
 */
package app.welberia.client.service.api

import java.time.Instant

data class ServiceAccount(
    val id: String,
    val email: String,
    val admin: Boolean,
    val status: String,
    val deviceLimit: Int,
    val expiresAt: Instant?,
) {
    override fun toString() =
        "ServiceAccount(id=[redacted], email=[redacted], admin=$admin, status=$status, " +
            "deviceLimit=$deviceLimit, expiresAt=$expiresAt)"
}
