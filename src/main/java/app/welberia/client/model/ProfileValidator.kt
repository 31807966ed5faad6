/*
 * Checks profiles, managed-server records and settings, throwing ClientException with a short code
 * at the first rule that fails, and renders a validated profile as newline-separated key=value
 * text. The host predicates build on one another: host accepts whatever numericHost accepts, and
 * numericHost sends dotted quads to unicastIpv4 before trying IPv6. validate runs its checks in a
 * fixed order, so a profile with several faults reports only the first code. uapi runs validate
 * again and needs an already-resolved numeric address, so a host name never reaches the output.
 */
package app.welberia.client.model

import java.net.Inet6Address
import java.net.InetAddress

object ProfileValidator {
    /**
     * matches() must cover the whole string: 1 to 128 ASCII letters, digits, dots, underscores or
     * hyphens.
     */
    private val identifierPattern = Regex("[A-Za-z0-9._-]{1,128}")
    /**
     * Leading zeros fail ("010"), while "256" passes here and is caught by the range check in
     * ipv4.
     */
    private val decimalInt = Regex("0|[1-9][0-9]{0,2}")

    fun text(value: String, max: Int, code: String = "invalid_profile") {
        // A control character such as a tab or newline anywhere fails the value, as does a blank
        // one or one longer than max.
        if (value.isBlank() || value.length > max || value.any { Character.isISOControl(it) }) {
            throw ClientException(code)
        }
    }

    fun identifier(value: String) {
        if (!identifierPattern.matches(value)) {
            throw ClientException("invalid_profile")
        }
    }

    fun ipv4(value: String): Boolean {
        val parts = value.split('.')
        return parts.size == 4 && parts.all { decimalInt.matches(it) && it.toIntOrNull() in 0..255 }
    }

    fun unicastIpv4(value: String): Boolean {
        if (!ipv4(value)) {
            return false
        }
        val first = value.substringBefore('.').toInt()
        return first in 1..223 && first != 127 && value != "255.255.255.255"
    }

    fun numericHost(value: String): Boolean {
        if (ipv4(value)) {
            return unicastIpv4(value)
        }
        // Only hex digits and colons may appear, so brackets, zone suffixes and dotted IPv4 tails
        // fail before parsing.
        if (!value.contains(':') || value.length > 45 || value.any { it !in "0123456789abcdefABCDEF:" }) {
            return false
        }
        // Any parse failure, or a result that is not an Inet6Address, ends as false.
        return try {
            val address = InetAddress.getByName(value) as? Inet6Address
            // Rejects "::", "::1" and ff00::/8 addresses.
            address != null && !address.isAnyLocalAddress && !address.isLoopbackAddress && !address.isMulticastAddress
        } catch (e: Exception) {
            false
        }
    }

    fun host(value: String): Boolean {
        if (numericHost(value)) {
            return true
        }
        // An empty label from ".." fails the label pattern below.
        if (value.length !in 1..253 || value.endsWith('.')) {
            return false
        }
        value.split('.').forEach {
            // Labels are 1 to 63 characters with alphanumerics at both ends: "my-host" passes,
            // "-a" fails.
            if (!Regex("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?").matches(it)) {
                return false
            }
        }
        // A purely numeric dotted name is not accepted as a host name.
        return value.any { ch -> !ch.isDigit() && ch != '.' }
    }

    fun settings(value: AppSettings) {
        if (value.theme !in setOf("system", "light", "dark") || value.language !in setOf("ru", "en")) {
            throw ClientException("invalid_settings")
        }
    }

    fun management(value: ManagedServer) {
        identifier(value.id)
        text(value.name, 80)
        // Unlike endpoints, a managed server's host must be a numeric address, and the user must
        // be exactly "root".
        if (!numericHost(value.host) || value.sshPort !in 1..65535 || value.username != "root") {
            throw ClientException("invalid_server")
        }
        value.hostFingerprint?.let { fingerprint ->
            if (!Regex("SHA256:[A-Za-z0-9+/]{43}").matches(fingerprint)) {
                throw ClientException("invalid_host_pin")
            }
        }
        value.installationId?.let { text(it, 128) }
        value.serverVersion?.let { text(it, 64) }
    }

    fun validate(value: WelbeRiaProfile) {
        identifier(value.id)
        text(value.name, 80)
        // Only these two protocol and core version pairs are accepted.
        val compatible = (value.protocol == "welberia" &&
            value.coreVersion == "0.1") ||
            (value.protocol == Awg31Preset.PROTOCOL &&
                value.coreVersion == "3.1")
        if (value.schemaVersion != 1 || !compatible) {
            throw ClientException("unsupported_profile")
        }
        // Decode every key to check its format, then wipe the decoded bytes.
        listOfNotNull(value.privateKey, value.publicKey, value.headerProtectionKey, value.presharedKey, value.clientPublicKey)
            .forEach { KeyCodec.bytes(it).fill(0) }
        if (value.addresses.size != 1 || !value.addresses[0].endsWith("/32") ||
            !unicastIpv4(value.addresses[0].substringBefore('/'))) {
            throw ClientException("invalid_address")
        }
        if (!host(value.endpointHost)) {
            throw ClientException("invalid_endpoint")
        }
        if (value.endpointPort !in 1..65535) {
            throw ClientException("invalid_endpoint")
        }
        // Only a full tunnel is accepted, with one to three DNS servers, each a unicast IPv4
        // address.
        if (value.allowedIps != listOf("0.0.0.0/0") || value.dns.size !in 1..3 ||
            !value.dns.all(::unicastIpv4)) {
            throw ClientException("unsupported_routing")
        }
        val padding = value.s1
        // All four s values must be equal and within 12..1024, and h1 to h4 must be 1, 2, 3, 4 in
        // that order.
        if (padding !in 12..1024 || value.s2 != padding || value.s3 != padding || value.s4 != padding ||
            listOf(value.h1, value.h2, value.h3, value.h4) != listOf(1, 2, 3, 4)) {
            throw ClientException("invalid_padding")
        }
        if (value.dataBudget !in 0..1024 || value.controlBudget !in 0..1024 ||
            value.maxUdpPayload !in 512..1452 || value.s1 + 148 > value.maxUdpPayload) {
            throw ClientException("invalid_padding")
        }
        // With mtu 1280 and s4 128, maxUdpPayload must be at least 1440.
        if (value.mtu !in 1280..1420 || value.mtu + value.s4 + 32 > value.maxUdpPayload ||
            value.persistentKeepalive !in 0..65535) {
            throw ClientException("invalid_mtu")
        }
        value.managedServerId?.let(::identifier)
        value.enrollmentName?.let { text(it, 80) }
    }

    fun uapi(value: WelbeRiaProfile, resolvedHost: String): String {
        validate(value)
        // The caller resolves the endpoint; a name or a non-unicast address here fails.
        if (!numericHost(resolvedHost)) {
            throw ClientException("invalid_endpoint")
        }
        // IPv6 addresses are bracketed, as in "[2001:db8::1]:51820".
        val endpoint = if (resolvedHost.contains(':')) "[$resolvedHost]:${value.endpointPort}" else
            "$resolvedHost:${value.endpointPort}"
        return buildString {
            append("private_key=").append(KeyCodec.toHex(value.privateKey)).append('\n')
            append("listen_port=0\n")
            append("header_protection_key=").append(KeyCodec.toHex(value.headerProtectionKey)).append('\n')
            append("s1=").append(value.s1).append("\ns2=").append(value.s2).append("\ns3=").append(value.s3).append("\ns4=")
                .append(value.s4).append('\n')
            // AWG 3.1 profiles get the preset options in place of the welberia_padding line.
            if (value.protocol == Awg31Preset.PROTOCOL) {
                Awg31Preset.options.forEach { (key, optionValue) ->
                    append(key).append('=').append(optionValue).append('\n')
                }
            } else {
                // For example "welberia_padding=64:32:1452".
                append("welberia_padding=").append(value.dataBudget).append(':').append(value.controlBudget)
                    .append(':').append(value.maxUdpPayload).append('\n')
            }
            append("random_trailers=true\n")
            append("replace_peers=true\n")
            append("public_key=").append(KeyCodec.toHex(value.publicKey)).append('\n')
            // The preshared_key line appears only when a preshared key is set.
            value.presharedKey?.let { append("preshared_key=").append(KeyCodec.toHex(it)).append('\n') }
            append("endpoint=").append(endpoint).append('\n')
            append("replace_allowed_ips=true\n")
            append("allowed_ip=0.0.0.0/0\n")
            append("persistent_keepalive_interval=").append(value.persistentKeepalive).append('\n')
        }
    }
}
