/*
 * Pairs a managed-node draft with a fingerprint string as plain value data.
 */
package app.welberia.client.service.provision

data class ManagedNodeTrust(val draft: ManagedNodeDraft, val fingerprint: String)
