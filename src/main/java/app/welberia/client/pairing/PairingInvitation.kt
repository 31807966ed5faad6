/*
 * Holds the address, certificate fingerprint, token and Unix-seconds expiry a peer needs to
 * connect, and renders them as schema-version-1 JSON for a QR code; toString hides them.
 */
package app.welberia.client.pairing

import com.google.gson.JsonObject

class PairingInvitation internal constructor(
    val ip: String,
    val port: Int,
    val certSha256: String,
    internal val token: String,
    val expiresAtUnixSeconds: Long,
) {
    fun toQrJson(): String = JsonObject().apply {
        addProperty("schemaVersion", 1)
        addProperty("ip", ip)
        addProperty("port", port)
        addProperty("certSha256", certSha256)
        addProperty("token", token)
        addProperty("expiresAtUnixSeconds", expiresAtUnixSeconds)
    }.toString()

    override fun toString(): String = "PairingInvitation(secrets=redacted)"
}
