/*
 * The outcome of a provisioning run: trust must be confirmed, manually or automatically, or the
 * run finished with a summary.
 */
package app.welberia.client.service.provision

sealed interface ManagedNodeResult {
    data class NeedsTrust(val trust: ManagedNodeTrust) : ManagedNodeResult
    data class NeedsAutomaticTrust(val trust: ManagedNodeAutomaticTrust) : ManagedNodeResult
    data class Complete(val summary: ManagedNodeSummary) : ManagedNodeResult
}
