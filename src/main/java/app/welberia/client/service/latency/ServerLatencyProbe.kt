/*
 * Defines the suspending per-endpoint measurement that the monitor's rounds invoke, and the parse
 * helpers beside it: they turn an endpoint string into a literal ping host, read a whole-millisecond
 * time from ping's text output, and check a raw ICMP buffer against the sent echo request. Any
 * input outside the expected shape gives null or false.
 */
package app.welberia.client.service.latency

import app.welberia.client.model.ProfileValidator

interface ServerLatencyProbe {
    suspend fun measure(endpoint: String): ServerLatencyResult
}

/**
 * Extracts a literal endpoint for ping. Unbracketed IPv6 endpoints are rejected; an IPv6 host
 * must be written as `[host]:port`.
 */
fun parsePingTarget(endpoint: String): PingTarget? {
    if (endpoint.length > 260) return null
    val bracketed = endpoint.startsWith('[')
    val host: String
    val port: String
    if (bracketed) {
        val end = endpoint.indexOf(']')
        // An end of at least 2 keeps the host non-empty, and a colon must follow the closing
        // bracket directly.
        if (end < 2 || endpoint.getOrNull(end + 1) != ':') return null
        host = endpoint.substring(1, end)
        port = endpoint.substring(end + 2)
        // Brackets are only for IPv6, so a bracketed host without a colon, such as an IPv4
        // address, fails.
        if (!host.contains(':') || !ProfileValidator.numericHost(host)) return null
    } else {
        val index = endpoint.lastIndexOf(':')
        // An index of 0 or -1 means either an empty host or no port separator.
        if (index <= 0) return null
        host = endpoint.substring(0, index)
        port = endpoint.substring(index + 1)
        if (host.contains(':') || !ProfileValidator.host(host)) return null
    }
    // Checking the digits first keeps signs and spaces away from toIntOrNull; "0" and "70000" both
    // fail.
    if (!port.matches(Regex("[0-9]{1,5}")) || port.toIntOrNull() !in 1..65_535) return null
    return PingTarget(host, bracketed)
}

/** Extracts ping's `time=`/`time<` millisecond value without accepting unrelated text. */
fun parsePingMillis(output: String): Long? {
    val value =
        Regex("(?:^|\\s)time[=<]([0-9]+(?:\\.[0-9]+)?)\\s*ms(?:\\s|$)")
            .find(output)
            ?.groupValues
            ?.get(1)
            ?.toDoubleOrNull() ?: return null
    if (!value.isFinite() || value < 0 || value > 2_500) return null
    // Rounds up with a floor of 1: "time<1 ms" gives 1, and "time=12.3 ms" gives 13.
    return kotlin.math.ceil(value).toLong().coerceAtLeast(1)
}

/**
 * Validates only an ICMPv4 or ICMPv6 Echo Reply with code 0, the given identifier, sequence
 * number 1 and the exact payload; any other ICMP message is rejected.
 */
fun validEchoReply(
    reply: ByteArray,
    count: Int,
    ipv6: Boolean,
    id: Int,
    payload: ByteArray,
): Boolean =
    count == 8 + payload.size &&
        count <= reply.size &&
        (reply[0].toInt() and 0xff) == (if (ipv6) 129 else 0) &&
        reply[1].toInt() == 0 &&
        ((reply[4].toInt() and 0xff) shl 8) or (reply[5].toInt() and 0xff) == id &&
        reply[6].toInt() == 0 &&
        reply[7].toInt() == 1 &&
        reply.copyOfRange(8, count).contentEquals(payload)
