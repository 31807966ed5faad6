/*
 * Holds an enrollment's Base64 keypair; the internal constructor and ConsistentCopyVisibility keep
 * creation and copying inside the module.
 */
package app.welberia.client.model

@ConsistentCopyVisibility
data class PendingEnrollment internal constructor(
    val id: String,
    val serverId: String,
    val deviceName: String,
    val profileId: String,
    internal val privateKeyBase64: String,
    internal val publicKeyBase64: String
) {
    override fun toString() = "PendingEnrollment(id=$id, secrets=redacted)"
    /**
     * Recomputed through KeyCodec on every access, so an invalid key throws ClientException here.
     */
    val publicKeyHex: String get() = KeyCodec.toHex(publicKeyBase64)
}
