/*
 * Outcome of provisioning: a ready profile, a host key fingerprint awaiting user trust, or a
 * failure code.
 */
package app.welberia.client.provision

interface ProvisionResult {
    class Ready(val profile: RemoteProfile) : ProvisionResult {
        /**
         * Keeps profile details out of logs.
         */
        override fun toString(): String = "Ready(redacted)"
    }

    data class NeedsHostTrust(
        val target: SshTarget,
        val fingerprint: String,
    ) : ProvisionResult

    data class Failed(val code: ProvisionError) : ProvisionResult
}
