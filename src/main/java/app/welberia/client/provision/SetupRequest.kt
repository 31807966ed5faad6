/*
 * Bundles one enrollment's inputs; toString returns fixed text, so the password never appears
 * there.
 */
package app.welberia.client.provision

class SetupRequest(
    val target: SshTarget,
    val password: CharArray,
    val deviceName: String,
    val clientPublicKeyHex: String,
    val pinnedFingerprint: String?,
) {
    override fun toString(): String = "SetupRequest(redacted)"
}
