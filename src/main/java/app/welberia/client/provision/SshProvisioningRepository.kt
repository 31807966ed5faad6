/*
 * Checks setup input, turns replies from the remote vlockctl tool into JSON, and verifies the
 * tunnel profile the server hands back. Input passes validateName and validateEnrollment before
 * use; each reply goes through requireReply and then requireJson, and the state object from
 * serverStatus feeds requireActive, hasBoundPeer and parseRemoteProfile. Rejections raise
 * ProvisionFailure carrying one ProvisionError.
 */
package app.welberia.client.provision

import app.welberia.client.model.Awg31Preset
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.Locale
import org.json.JSONObject

/**
 * Reads to end of stream in 4 KiB chunks and checks before writing, so output never exceeds
 * maximum; with maximum 10 and chunks of 8 and 4 bytes, the second chunk fails.
 */
internal fun InputStream.readBytesLimited(maximum: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(4096)
    while (true) {
        val read = read(buffer)
        if (read < 0) return output.toByteArray()
        if (output.size() + read > maximum) throw ProvisionFailure(ProvisionError.PACKAGE_INVALID)
        output.write(buffer, 0, read)
    }
}

// Wraps the value in single quotes, escaping embedded quotes for the remote shell.
internal fun shellQuote(value: String): String = "'${value.replace("'", "'\\''")}'"

/**
 * Accepts 1 to 32 ASCII letters, digits, underscores or hyphens; an empty name fails with
 * INVALID_INPUT.
 */
internal fun validateName(value: String) {
    if (!value.matches(Regex("[A-Za-z0-9_-]{1,32}"))) {
        throw ProvisionFailure(ProvisionError.INVALID_INPUT)
    }
}

internal fun validateEnrollment(request: SetupRequest) {
    validateName(request.deviceName)
    // The client key must be exactly 64 hex digits in either case.
    if (!request.clientPublicKeyHex.matches(Regex("[0-9A-Fa-f]{64}")) ||
        request.clientPublicKeyHex.all { it == '0' }
    ) {
        throw ProvisionFailure(ProvisionError.INVALID_INPUT)
    }
}

internal fun requireReply(reply: CommandReply, error: ProvisionError): ByteArray {
    // A nonzero exit code or output above 256 KiB fails with the caller's error; otherwise the raw
    // bytes return unchanged.
    if (reply.exitCode != 0 || reply.output.size > 256 * 1024) throw ProvisionFailure(error)
    return reply.output
}

internal fun requireJson(
    reply: CommandReply,
    error: ProvisionError,
    successField: String = "ok",
): JSONObject {
    // The reply check sits inside the try, so its failure, bad UTF-8 text or malformed JSON all
    // end as the same error.
    val json = try {
        JSONObject(String(requireReply(reply, error), Charsets.UTF_8))
    } catch (e: Exception) {
        throw ProvisionFailure(error)
    }
    // A missing or false success field is rejected; with the default, a reply of {"ok":false}
    // fails.
    if (!json.optBoolean(successField, false)) throw ProvisionFailure(error)
    return json
}

internal fun serverStatus(remote: RemoteConnection): JSONObject =
    requireJson(remote.execute("/usr/local/sbin/vlockctl status"), ProvisionError.ENROLL_FAILED)

internal fun requireActive(state: JSONObject) {
    if (!state.optBoolean("active", false)) throw ProvisionFailure(ProvisionError.INSTALL_FAILED)
}

/**
 * True when one peer row has both the name and the lowercased key, so an uppercase client key
 * still matches; a missing peers array throws JSONException instead of returning false.
 */
internal fun hasBoundPeer(
    state: JSONObject,
    name: String,
    key: String,
): Boolean {
    val rows = state.getJSONArray("peers")
    return (0 until rows.length()).any { index ->
        val row = rows.getJSONObject(index)
        row.getString("name") == name &&
            row.getString("public_key") == key.lowercase(Locale.ROOT)
    }
}

// Accepts only a profile that matches the server state and the fixed tunnel parameters.
internal fun parseRemoteProfile(
    value: JSONObject,
    target: SshTarget,
    state: JSONObject,
    deviceName: String,
): RemoteProfile {
    // Everything runs in one try, so any missing field, wrong type or ProvisionFailure below ends
    // as PROFILE_INVALID.
    try {
        val protocol = value.optString("protocol", "welberia")
        if (protocol !in setOf("welberia", "amneziawg31") ||
            protocol != state.optString("protocol", "welberia")
        ) {
            throw ProvisionFailure(ProvisionError.PROFILE_INVALID)
        }
        // An amneziawg31 profile must omit welberia_padding and carry every preset key with a string
        // form equal to the expected value; a welberia profile needs that exact padding string
        // instead.
        if (protocol == "amneziawg31") {
            if (value.has("welberia_padding") ||
                Awg31Preset.options.any { (key, expected) ->
                    !value.has(key) || value.get(key).toString() != expected
                }
            ) {
                throw ProvisionFailure(ProvisionError.PROFILE_INVALID)
            }
        } else if (value.getString("welberia_padding") != "64:256:1420") {
            throw ProvisionFailure(ProvisionError.PROFILE_INVALID)
        }
        val serverPublicKey = value.getString("peer_public_key")
        val headerKey = value.getString("header_protection_key")
        val sourceIpv4 = value.getString("source_ipv4")
        val peers = state.getJSONArray("peers")
        // single demands exactly one peer named deviceName; none or duplicates throw and become
        // PROFILE_INVALID.
        val peer = (0 until peers.length())
            .map { peers.getJSONObject(it) }
            .single { it.getString("name") == deviceName }
        val allowedIps = value.getJSONArray("allowed_ips")
        val dns = value.getJSONArray("dns")
        val valid = serverPublicKey.matches(Regex("[0-9a-f]{64}")) &&
            serverPublicKey.any { it != '0' } &&
            headerKey.matches(Regex("[0-9a-f]{64}")) &&
            headerKey.any { it != '0' } &&
            serverPublicKey == state.getString("server_public_key") &&
            value.getString("endpoint") == "${target.ip}:52077" &&
            value.getString("name") == deviceName &&
            sourceIpv4 == peer.getString("ipv4") &&
            sourceIpv4.matches(Regex("10\\.77\\.55\\.[0-9]{1,3}")) &&
            sourceIpv4.substringAfterLast('.').toInt() in 2..254 &&
            value.getString("ipv6") == "block" &&
            value.getInt("mtu") == 1372 &&
            (1..4).all {
                value.getInt("s$it") == 16 && value.getInt("h$it") == it
            } &&
            value.getBoolean("random_trailers") &&
            value.getString("target_ipv4") == "10.77.55.1" &&
            allowedIps.length() == 1 &&
            allowedIps.get(0) == "0.0.0.0/0" &&
            dns.length() == 1 &&
            dns.get(0) == "1.1.1.1"
        if (!valid) throw ProvisionFailure(ProvisionError.PROFILE_INVALID)
        // Only checked values reach the profile; dns and mtu take class defaults, which the checks
        // above required the server to match.
        return RemoteProfile(
            sourceIpv4 = sourceIpv4,
            serverPublicKeyHex = serverPublicKey,
            headerProtectionKeyHex = headerKey,
            endpointHost = target.ip,
            endpointPort = 52077,
            protocol = protocol,
        )
    } catch (e: Exception) {
        throw ProvisionFailure(ProvisionError.PROFILE_INVALID)
    }
}
