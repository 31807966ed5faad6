/*
 * Bundles the endpoint, keys, addressing, DNS, allowed IPs, MTU and expiry for one connection, and
 * uses a redacting `toString`.
 */
package app.welberia.client.service.api

import java.time.Instant

/**
 * Transport credentials for a connection. `toString` prints none of the fields, so neither key is shown.
 */
data class ServiceConnectionProfile(
    val protocol: String,
    val endpoint: String,
    val serverPublicKey: String,
    val devicePublicKey: String,
    val address: String,
    val dns: List<String>,
    val allowedIps: List<String>,
    val ipv6: String,
    val mtu: Int,
    val headerProtectionKey: String,
    val expiresAt: Instant,
) {
    /**
     * Equality and hashCode still use every field, because only the printed form hides them.
     */
    override fun toString(): String = "ServiceConnectionProfile([redacted])"
}
