/*
 * Holds tunnel settings parsed from the server; defaults fill DNS, MTU and protocol, and toString
 * hides every field.
 */
package app.welberia.client.provision

class RemoteProfile(
    val sourceIpv4: String,
    val serverPublicKeyHex: String,
    val headerProtectionKeyHex: String,
    val endpointHost: String,
    val endpointPort: Int,
    val dns: List<String> = listOf("1.1.1.1"),
    val mtu: Int = 1372,
    val protocol: String = "welberia",
) {
    override fun toString(): String = "RemoteProfile(redacted)"
}
