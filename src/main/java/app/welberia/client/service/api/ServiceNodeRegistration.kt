/*
 * Registration details for a node, including keys and an agent token. It is a plain class, so
 * equality is by reference, and toString shows only a redacted placeholder.
 */
package app.welberia.client.service.api

class ServiceNodeRegistration(
    val operationId: String,
    val id: String,
    val country: String,
    val name: String,
    val endpoint: String,
    val serverPublicKey: String,
    val subnet: String,
    val headerProtectionKey: String,
    val agentToken: String,
) {
    override fun toString(): String = "ServiceNodeRegistration([redacted])"
}
