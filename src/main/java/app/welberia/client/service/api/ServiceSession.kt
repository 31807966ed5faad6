/*
 * Pairs a token with its expiry and account, while toString masks the token.
 */
package app.welberia.client.service.api

import java.time.Instant

data class ServiceSession(
    val token: String,
    val expiresAt: Instant,
    val account: ServiceAccount,
) {
    override fun toString(): String = "ServiceSession(token=[redacted], expiresAt=$expiresAt, account=$account)"
}
