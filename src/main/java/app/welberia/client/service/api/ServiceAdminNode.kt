/*
 * Pairs a node with its last acknowledged revision and publish permission.
 */
package app.welberia.client.service.api

data class ServiceAdminNode(
    val node: ServiceNode,
    val lastAckRevision: Long,
    val canPublish: Boolean,
)
