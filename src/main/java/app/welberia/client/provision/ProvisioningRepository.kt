/*
 * Contract for provisioning a remote server: setup takes a SetupRequest and may report
 * ProvisionStage values through onProgress, while status and revoke take a pinned host fingerprint
 * and one device name; the repository is Closeable.
 */
package app.welberia.client.provision

import java.io.Closeable

interface ProvisioningRepository : Closeable {
    suspend fun setup(
        request: SetupRequest,
        onProgress: (ProvisionStage) -> Unit = {},
    ): ProvisionResult

    suspend fun status(
        target: SshTarget,
        password: CharArray,
        pinnedFingerprint: String,
        deviceName: String,
    ): ManagementResult

    suspend fun revoke(
        target: SshTarget,
        password: CharArray,
        pinnedFingerprint: String,
        deviceName: String,
        expectedClientPublicKeyHex: String,
    ): ManagementResult

    fun cancel()
}
