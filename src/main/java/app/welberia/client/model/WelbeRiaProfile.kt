/*
 * Holds one tunnel configuration: keys, interface addresses, endpoint, and tuning integers with
 * defaults. Derived properties format the endpoint and pull out the single source IPv4. summary()
 * gives a smaller view. The companion builds a validated profile from a PendingEnrollment plus
 * values supplied by the server.
 */
package app.welberia.client.model

import java.util.UUID

data class WelbeRiaProfile(
    val id: String,
    val name: String,
    val privateKey: String,
    val publicKey: String,
    val headerProtectionKey: String,
    val addresses: List<String>,
    val endpointHost: String,
    val endpointPort: Int,
    val dns: List<String> = listOf("1.1.1.1"),
    val allowedIps: List<String> = listOf("0.0.0.0/0"),
    val mtu: Int = 1372,
    val persistentKeepalive: Int = 25,
    val schemaVersion: Int = 1,
    val protocol: String = "welberia",
    val coreVersion: String = "0.1",
    val presharedKey: String? = null,
    val s1: Int = 16,
    val s2: Int = 16,
    val s3: Int = 16,
    val s4: Int = 16,
    val h1: Int = 1,
    val h2: Int = 2,
    val h3: Int = 3,
    val h4: Int = 4,
    val dataBudget: Int = 64,
    val controlBudget: Int = 256,
    val maxUdpPayload: Int = 1420,
    val managedServerId: String? = null,
    val clientPublicKey: String? = null,
    val enrollmentName: String? = null,
) {
    /**
     * A host containing a colon, such as an IPv6 literal, is bracketed so the port separator stays
     * unambiguous. For example, "fd00::1" with port 51820 gives "[fd00::1]:51820".
     */
    val endpointLabel: String
        get() = if (endpointHost.contains(':')) {
            "[$endpointHost]:$endpointPort"
        } else {
            "$endpointHost:$endpointPort"
        }

    val sourceIpv4: String
        get() = addresses.single().substringBefore('/')

    /**
     * Carries only id, name, endpoint label and server id, leaving out every key field.
     */
    fun summary(): ProfileSummary = ProfileSummary(
        id = id,
        name = name,
        endpointLabel = endpointLabel,
        managedServerId = managedServerId,
    )

    /** Profiles contain secrets, so the default data-class rendering must never leak them. */
    override fun toString(): String = "WelbeRiaProfile(id=$id, secrets=redacted)"

    companion object {
        fun newId(): String = UUID.randomUUID().toString()

        /**
         * Both hex keys go through KeyCodec.fromHex, and the address gets a /32 suffix.
         * coreVersion is "3.1" only for protocol "amneziawg31", otherwise "0.1".
         * ProfileValidator.validate runs on the built profile before it is returned.
         */
        fun fromEnrollment(
            pending: PendingEnrollment,
            endpointHost: String,
            endpointPort: Int,
            sourceIpv4: String,
            serverPublicKeyHex: String,
            headerProtectionKeyHex: String,
            dns: List<String> = listOf("1.1.1.1"),
            protocol: String = "welberia",
        ): WelbeRiaProfile = WelbeRiaProfile(
            id = pending.profileId,
            name = pending.deviceName,
            privateKey = pending.privateKeyBase64,
            publicKey = KeyCodec.fromHex(serverPublicKeyHex),
            headerProtectionKey = KeyCodec.fromHex(headerProtectionKeyHex),
            addresses = listOf("$sourceIpv4/32"),
            endpointHost = endpointHost,
            endpointPort = endpointPort,
            dns = dns,
            protocol = protocol,
            coreVersion = if (protocol == Awg31Preset.PROTOCOL) "3.1" else "0.1",
            managedServerId = pending.serverId,
            clientPublicKey = pending.publicKeyBase64,
            enrollmentName = pending.deviceName,
        ).also { ProfileValidator.validate(it) }
    }
}
