/*
 * Holds a request's code and expiry plus device name, id, public key, status and ServiceDevices,
 * all hidden by toString.
 */
package app.welberia.client.service.api

import java.time.Instant

data class ServiceTvLookup(
    val requestId: String,
    val displayCode: String,
    val expiresAt: Instant,
    val deviceName: String,
    val deviceId: String,
    val publicKey: String,
    val status: String,
    val devices: ServiceDevices,
) {
    override fun toString(): String = "ServiceTvLookup([redacted])"
}
