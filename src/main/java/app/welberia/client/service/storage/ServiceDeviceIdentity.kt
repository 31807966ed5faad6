/*
 * Holds a device id and its key pair as text, and toString hides both keys.
 */
package app.welberia.client.service.storage

data class ServiceDeviceIdentity(val deviceId: String, val privateKeyBase64: String, val publicKeyHex: String) {
    override fun toString(): String = "ServiceDeviceIdentity(deviceId=$deviceId, privateKeyBase64=[REDACTED], publicKeyHex=[REDACTED])"
}
