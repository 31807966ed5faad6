/*
 * Node state: identity, endpoint, key, status, revision and availability, with an optional
 * last-ack instant.
 */
package app.welberia.client.service.api

import java.time.Instant

data class ServiceNode(
    val id: String,
    val country: String,
    val name: String,
    val endpoint: String,
    val serverPublicKey: String,
    val status: String,
    val revision: Long,
    val available: Boolean,
    val lastAckAt: Instant?,
)
