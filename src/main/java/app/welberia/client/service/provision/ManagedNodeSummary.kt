/*
 * Pairs a managed-node draft with its phase and a node id string.
 */
package app.welberia.client.service.provision

data class ManagedNodeSummary(
    val draft: ManagedNodeDraft,
    val phase: ManagedNodePhase,
    val nodeId: String,
)
