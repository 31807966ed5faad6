/*
 * Remote actions on a host given SSH credentials. discover requires a fingerprint, while open may
 * be called with null.
 */
package app.welberia.client.service.provision

import app.welberia.client.provision.SshTarget

interface ManagedNodeRemote {
    suspend fun discover(target: SshTarget, password: CharArray, fingerprint: String): ManagedNodeDiscovery
    suspend fun open(target: SshTarget, password: CharArray, fingerprint: String?): ManagedNodeChannel
    fun cancel()
    val releaseId: String
}
