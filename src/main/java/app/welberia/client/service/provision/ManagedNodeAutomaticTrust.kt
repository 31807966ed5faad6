/*
 * Pairs an SSH target with the host key fingerprint expected for it.
 */
package app.welberia.client.service.provision

import app.welberia.client.provision.SshTarget

data class ManagedNodeAutomaticTrust(
    val target: SshTarget,
    val fingerprint: String,
)
