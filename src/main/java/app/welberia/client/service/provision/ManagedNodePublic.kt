/*
 * Pairs a node identifier with its server's public key.
 */
package app.welberia.client.service.provision

data class ManagedNodePublic(val nodeId: String, val serverPublicKey: String)
