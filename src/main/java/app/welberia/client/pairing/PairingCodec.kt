/*
 * Encodes and decodes the JSON messages of a LAN pairing exchange: an invitation, then hello,
 * identity, profile and reply messages, each with a writer that builds a Gson object and a strict
 * reader. Every reader parses with a byte cap, checks that the key set is exact, and reads typed
 * fields through the private helpers. Each reader runs inside guard, so a malformed field becomes
 * that message's PairingError, while a PairingFailure raised inside passes through unchanged.
 * Profiles are checked by validateRemote both before they are written and after they are read.
 */
package app.welberia.client.pairing

import app.welberia.client.model.ProfileValidator
import app.welberia.client.model.StrictJson
import app.welberia.client.provision.RemoteProfile

import com.google.gson.JsonArray
import com.google.gson.JsonObject

object PairingCodec {

    fun parseInvitation(
        text: String,
        nowUnixSeconds: Long = System.currentTimeMillis() / 1000,
    ): PairingInvitation = guard(PairingError.INVALID_INVITATION) {
        // The 2048-byte cap and the exact key set reject oversized or extra-field invitations
        // before any value is interpreted.
        val value = StrictJson.parse(text, maxBytes = 2048)
        exact(value, setOf("schemaVersion", "ip", "port", "certSha256", "token", "expiresAtUnixSeconds"))
        if (number(value, "schemaVersion") != 1L) fail(PairingError.INVALID_INVITATION)
        val host = string(value, "ip")
        val port = number(value, "port")
        val cert = string(value, "certSha256")
        val token = string(value, "token")
        val expires = number(value, "expiresAtUnixSeconds")
        if (!lanIpv4(host) || port !in 1..65_535 || !Regex("[0-9a-f]{64}").matches(cert) ||
            !validToken(token)) fail(PairingError.INVALID_INVITATION)
        // The expiry must be in the future and at most 120 seconds ahead; with now 1000, 1120 is
        // accepted while 1121 and 1000 raise EXPIRED.
        if (expires <= nowUnixSeconds || expires - nowUnixSeconds > 120) fail(PairingError.EXPIRED)
        PairingInvitation(host, port.toInt(), cert, token, expires)
    }

    // Accepts only private-range IPv4 addresses whose last octet is neither 0 nor 255.
    internal fun lanIpv4(ip: String): Boolean {
        if (!ProfileValidator.ipv4(ip)) return false
        // ProfileValidator.ipv4 has already accepted the string, so the split is expected to yield
        // four numeric octets.
        val octets = ip.split('.').map { it.toInt() }
        val private = octets[0] == 10 || (octets[0] == 172 && octets[1] in 16..31) ||
            (octets[0] == 192 && octets[1] == 168)
        return private && octets[3] !in setOf(0, 255)
    }

    @Throws(PairingFailure::class)
    internal fun addressBytes(ip: String): ByteArray {
        if (!lanIpv4(ip)) fail(PairingError.INVALID_INVITATION)
        // toByte wraps octets above 127 into two's complement, so 200 becomes -56; the four bytes
        // stay in dotted order.
        return ip.split('.').map { it.toInt().toByte() }.toByteArray()
    }

    internal fun validToken(value: String): Boolean {
        // 43 base64url characters without padding carry 258 bits, enough for exactly 32 bytes.
        if (!Regex("[A-Za-z0-9_-]{43}").matches(value)) return false
        return try {
            val decoded = java.util.Base64.getUrlDecoder().decode(value)
            // Re-encoding has to reproduce the input, which rejects strings whose unused trailing
            // bits are not zero and so cannot decode to exactly one 32-byte value.
            val ok = decoded.size == 32 && java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(decoded) == value
            // The decoded bytes are wiped once the result is known, because only the encoded token
            // is kept.
            decoded.fill(0)
            ok
        } catch (_: Exception) { false }
    }

    internal fun hello(token: String): String = JsonObject().apply {
        addProperty("type", "hello"); addProperty("token", token)
    }.toString()

    internal fun readHello(text: String): String = guard(PairingError.REJECTED) {
        val value = StrictJson.parse(text, maxBytes = 1024)
        exact(value, setOf("type", "token"))
        if (string(value, "type") != "hello" || !validToken(string(value, "token"))) fail(PairingError.REJECTED)
        // The token is read a second time here because the block's last expression becomes guard's
        // result.
        string(value, "token")
    }

    internal fun identity(value: PairingIdentity): String = JsonObject().apply {
        addProperty("type", "identity"); addProperty("schemaVersion", 1)
        addProperty("deviceName", value.deviceName); addProperty("publicKeyHex", value.publicKeyHex)
    }.toString()

    @Throws(PairingFailure::class)
    internal fun readIdentity(text: String): PairingIdentity = guard(PairingError.REJECTED) {
        val value = StrictJson.parse(text, maxBytes = 1024)
        exact(value, setOf("type", "schemaVersion", "deviceName", "publicKeyHex"))
        if (string(value, "type") != "identity" || number(value, "schemaVersion") != 1L) fail(PairingError.REJECTED)
        val name = string(value, "deviceName")
        // ProfileValidator.text checks the name against the limit of 80 it is passed.
        ProfileValidator.text(name, 80)
        val key = string(value, "publicKeyHex")
        // requireKey fails with INVALID_PROFILE, and guard passes that through, so a bad identity
        // key surfaces as INVALID_PROFILE instead of REJECTED.
        requireKey(key)
        PairingIdentity(name, key)
    }

    internal fun profile(remote: RemoteProfile, publicKey: String): String {
        // Validating first means an invalid profile throws PairingFailure and is never serialized.
        validateRemote(remote)
        return JsonObject().apply {
            addProperty("type", "profile")
            // The "welberia" protocol is sent as schema 1 without a protocol key, and any other
            // protocol as schema 2 with one; readProfile expects the same pairing.
            val legacy = remote.protocol == "welberia"
            addProperty("schemaVersion", if (legacy) 1 else 2)
            addProperty("tvPublicKeyHex", publicKey)
            if (!legacy) addProperty("protocol", remote.protocol)
            addProperty("sourceIpv4", remote.sourceIpv4)
            addProperty("serverPublicKeyHex", remote.serverPublicKeyHex)
            addProperty("headerProtectionKeyHex", remote.headerProtectionKeyHex)
            addProperty("endpointHost", remote.endpointHost)
            addProperty("endpointPort", remote.endpointPort)
            addProperty("mtu", remote.mtu)
            add("dns", JsonArray().also { dns -> remote.dns.forEach { dns.add(it) } })
        }.toString()
    }

    internal fun readProfile(text: String, expectedPublicKey: String): RemoteProfile =
        guard(PairingError.INVALID_PROFILE) {
            val value = StrictJson.parse(text, maxBytes = 8192)
            val schema = number(value, "schemaVersion")
            // The schema is read before the exact key check because it decides whether "protocol"
            // belongs in the key set.
            val protocol = if (schema == 1L) "welberia" else {
                if (schema != 2L) fail(PairingError.INVALID_PROFILE)
                string(value, "protocol").also { if (it != "amneziawg31") fail(PairingError.INVALID_PROFILE) }
            }
            exact(value, setOf("type", "schemaVersion", "tvPublicKeyHex", "sourceIpv4", "serverPublicKeyHex",
                "headerProtectionKeyHex", "endpointHost", "endpointPort", "mtu", "dns") +
                if (schema == 2L) setOf("protocol") else emptySet())
            // tvPublicKeyHex must equal the key the caller expects, which ties the profile to the
            // device that requested it.
            if (string(value, "type") != "profile" || schema !in setOf(1L, 2L) ||
                string(value, "tvPublicKeyHex") != expectedPublicKey) fail(PairingError.INVALID_PROFILE)
            val dnsValue = value.get("dns")
            // The array shape and the 1 to 3 entry count are checked before mapping, and each
            // entry must be a JSON string.
            if (!dnsValue.isJsonArray || dnsValue.asJsonArray.size() !in 1..3)
                fail(PairingError.INVALID_PROFILE)
            val dns = dnsValue.asJsonArray.map {
                if (!it.isJsonPrimitive || !it.asJsonPrimitive.isString) fail(PairingError.INVALID_PROFILE)
                it.asString
            }
            // The fixed port 52077 and MTU 1372 are checked here and again in validateRemote.
            if (number(value, "endpointPort") != 52_077L ||
                number(value, "mtu") != 1_372L) fail(PairingError.INVALID_PROFILE)
            RemoteProfile(
                sourceIpv4 = string(value, "sourceIpv4"),
                serverPublicKeyHex = string(value, "serverPublicKeyHex"),
                headerProtectionKeyHex = string(value, "headerProtectionKeyHex"),
                endpointHost = string(value, "endpointHost"),
                endpointPort = number(value, "endpointPort").toInt(),
                dns = dns,
                mtu = number(value, "mtu").toInt(),
                protocol = protocol,
            ).also(::validateRemote)
        }

    internal fun validateRemote(remote: RemoteProfile) {
        guard(PairingError.INVALID_PROFILE) {
            if (remote.protocol !in setOf("welberia", "amneziawg31"))
                fail(PairingError.INVALID_PROFILE)
            requireKey(remote.serverPublicKeyHex); requireKey(remote.headerProtectionKeyHex)
            if (!ProfileValidator.ipv4(remote.sourceIpv4) ||
                !Regex("10\\.77\\.55\\.[0-9]{1,3}").matches(remote.sourceIpv4) ||
                remote.sourceIpv4.substringAfterLast('.').toInt() !in 2..254 ||
                !ProfileValidator.unicastIpv4(remote.endpointHost) ||
                remote.endpointPort != 52_077 || remote.mtu != 1_372 ||
                remote.dns.size !in 1..3 || remote.dns.any { !ProfileValidator.unicastIpv4(it) })
                fail(PairingError.INVALID_PROFILE)
        }
    }

    internal fun reply(saved: Boolean): String = JsonObject().apply {
        addProperty("type", if (saved) "saved" else "error")
    }.toString()
    internal fun readReply(text: String): Boolean = guard(PairingError.REJECTED) {
        val value = StrictJson.parse(text, maxBytes = 128)
        exact(value, setOf("type"))
        // Any type other than saved or error is treated as REJECTED, not as false.
        when (string(value, "type")) { "saved" -> true; "error" -> false; else -> fail(PairingError.REJECTED) }
    }

    @Throws(PairingFailure::class)
    private fun requireKey(value: String) {
        // Keys must be 64 lowercase hex digits, and a key made only of zeros is refused.
        if (!Regex("[0-9a-f]{64}").matches(value) || value.all { it == '0' }) {
            fail(PairingError.INVALID_PROFILE)
        }
    }
    // The field helpers run inside guard, which turns their failure into the message's own error.
    private fun exact(json: JsonObject, names: Set<String>) {
        // Both missing and extra keys break equality, so require throws and guard maps the
        // failure.
        require(json.keySet() == names)
    }
    private fun string(json: JsonObject, name: String): String {
        val field = json.get(name)
        // A null, an object, an array or a number in place of a string all fail require.
        require(field != null && field.isJsonPrimitive && field.asJsonPrimitive.isString)
        return field.asString
    }
    private fun number(json: JsonObject, name: String): Long {
        val field = json.get(name)
        // The field's JSON text has to be a plain non-negative integer, so forms such as -1, 01 or
        // 1.5 are refused before asLong runs.
        require(field != null && field.isJsonPrimitive && field.asJsonPrimitive.isNumber &&
            Regex("0|[1-9][0-9]*").matches(field.toString()))
        return field.asLong
    }
    /**
     * PairingFailure is rethrown so that specific errors such as EXPIRED survive; every other
     * exception, such as a parse error or a failed require, becomes the given error.
     */
    internal inline fun <T> guard(error: PairingError, body: () -> T): T = try {
        body()
    } catch (e: PairingFailure) {
        throw e
    } catch (_: Exception) {
        throw PairingFailure(error)
    }

    @Throws(PairingFailure::class)
    internal fun fail(error: PairingError): Nothing = throw PairingFailure(error)

}
