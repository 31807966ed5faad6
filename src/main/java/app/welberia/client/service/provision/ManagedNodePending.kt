/*
 * Holds the stored state of one provisioning operation in progress, including its draft and key
 * material. advance returns a new copy at another phase instead of changing this one, and toString
 * hides every field.
 */
package app.welberia.client.service.provision

class ManagedNodePending(
    val origin: String,
    val accountId: String,
    val operationId: String,
    val nodeId: String,
    val draft: ManagedNodeDraft,
    val fingerprint: String,
    val signingKey: String,
    val agentToken: String,
    val headerProtectionKey: String,
    val releaseId: String,
    val phase: ManagedNodePhase = ManagedNodePhase.Saved,
    val serverPublicKey: String? = null,
) {
    /**
     * Keeps the current server key unless a new one is passed.
     */
    fun advance(phase: ManagedNodePhase, serverPublicKey: String? = this.serverPublicKey) = ManagedNodePending(origin, accountId, operationId, nodeId, draft, fingerprint, signingKey, agentToken, headerProtectionKey, releaseId, phase, serverPublicKey)
    fun summary() = ManagedNodeSummary(draft, phase, nodeId)
    override fun toString() = "ManagedNodePending([redacted])"
}
