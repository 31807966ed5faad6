/*
 * Outcome of a management request: the host key needs trust, a failure code, the current status
 * with its generation, or revocation.
 */
package app.welberia.client.provision

sealed interface ManagementResult {
    data class NeedsHostTrust(
        val target: SshTarget,
        val fingerprint: String,
    ) : ManagementResult

    data class Failed(val code: ProvisionError) : ManagementResult

    data class Status(
        val active: Boolean,
        val generation: Long,
        val peerPresent: Boolean,
    ) : ManagementResult

    data object Revoked : ManagementResult
}
