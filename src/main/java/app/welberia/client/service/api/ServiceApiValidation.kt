/*
 * Checks service origins, request values and each JSON response of the service API against fixed
 * shapes before any value is handed back. parseServiceJson reads the raw text with a strict
 * streaming reader that caps size, nesting, names, arrays and strings and keeps only whole
 * numbers. The parse functions then demand an exact key set and check every field through the
 * shared str, integer, long, bool and instant helpers. Response failures end in bad(), so callers
 * see one ServiceException with invalid_response, while request-side checks throw invalid_request
 * instead. The credential and password helpers work on CharArray and byte buffers and zero them
 * after use.
 */
package app.welberia.client.service.api

import app.welberia.client.model.ProfileValidator
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.Strictness
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.StringReader
import java.net.URI
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import kotlin.coroutines.cancellation.CancellationException

/**
 * Shape of an accepted timestamp: full date, time with seconds, an optional fraction of one to
 * nine digits, and either Z or a ±hh:mm offset.
 */
private val SERVICE_TIMESTAMP =
    Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(\\.[0-9]{1,9})?(Z|[+-][0-9]{2}:[0-9]{2})")
/**
 * Limit in UTF-8 bytes for a whole response text, checked by parseServiceJson before any parsing
 * starts.
 */
internal const val MAX_RESPONSE_BYTES = 1_048_576
/**
 * readServiceValue also uses this as the most chars any single response string may hold.
 */
internal const val MAX_REQUEST_BYTES = 8_192
/**
 * Enforced while reading, so an array stops at this many items, and again by arr.
 */
private const val MAX_ARRAY_ITEMS = 1_000
/**
 * Allows 1 to 32 characters drawn from lowercase letters, underscore and hyphen.
 */
internal val AUDIT_ACTION = Regex("[a-z_-]{1,32}")
internal val ERROR_CODES = setOf(
    "trial_wrong_kind",
    "trial_invalid",
    "trial_requires_registration",
    "discount_requires_checkout",
    "device_claim_conflict",
    "device_claim_unavailable",
    "vlook_unavailable",
    "vlook_inactive",
    "vlook_not_linked",
    "promotion_invalid",
    "promotion_unavailable",
    "promotion_conflict",
    "trial_already_used",
    "internal_error",
    "unauthorized",
    "forbidden",
    "not_found",
    "conflict",
    "device_limit_reached",
    "replacement_cooldown",
    "invalid_request",
    "request_cancelled",
    "rate_limited",
    "busy",
    "service_error",
    "local_access_only",
    "json_required",
    "provisioning_unavailable",
    "pairing_expired",
    "pairing_cancelled",
    "pairing_acknowledged",
)

/**
 * Accepts only absolute https origins without user info, query, fragment or path and returns
 * them in canonical form. The check is structural and performs no network request.
 */
fun validateServiceOrigin(value: String): String {
    // Every rejection, including parser errors caught below, surfaces as invalid_origin.
    fun fail(): Nothing = throw ServiceException("invalid_origin")
    // Surrounding whitespace is rejected rather than trimmed, and so is any input longer than 512
    // chars.
    if (value.isBlank() || value.length > 512 || value != value.trim()) fail()
    return try {
        val uri = URI(value)
        // A port of -1 means the URI gave none; an empty path or a lone slash is allowed and
        // dropped from the result.
        if (!uri.isAbsolute || !uri.scheme.equals("https", ignoreCase = true) ||
            uri.rawUserInfo != null || uri.rawQuery != null || uri.rawFragment != null ||
            uri.rawPath !in listOf("", "/") || uri.host.isNullOrBlank() || (uri.port != -1 && (uri.port !in 1..65535))) {
            fail()
        }
        // Refuses hosts that contain spaces, control chars, a slash or a backslash.
        val host = uri.host.takeUnless { it.any { c -> c.code < 33 || c.code == 47 || c.code == 92 } } ?: fail()
        // java.net.URI returns an IPv6 host with its brackets, so that case is only lowercased; a
        // bare host with a colon gets brackets added.
        val renderedHost = if (host.startsWith("[") && host.endsWith("]")) host.lowercase()
        else if (host.contains(":")) "[$host]" else host.lowercase()
        val port = if (uri.port == -1 || uri.port == 443) "" else ":${uri.port}"
        "https://$renderedHost$port"
    } catch (error: ServiceException) {
        // The ServiceException thrown by fail() inside the try passes through here unchanged.
        throw error
    } catch (error: Exception) {
        // URISyntaxException and any other parse error map to the same invalid_origin code.
        fail()
    }
}

/**
 * Requires exactly these six keys; expires_at may be JSON null, which gives a null expiry.
 */
internal fun parseAccount(root: JsonObject): ServiceAccount {
    root.exact(setOf("id", "email", "admin", "status", "device_limit", "expires_at"))
    val rawExpiry = root.nullableString("expires_at")
    val expiresAt = rawExpiry?.instant()
    val status = root.str("status", 1, 16)
    if (status !in setOf("pending", "approved", "rejected", "revoked")) bad()
    val deviceLimit = root.integer("device_limit")
    // Same 1..5 range that parseDevices enforces for DeviceLimit.
    if (deviceLimit !in 1..5) bad()
    val id = root.str("id", 1, 128)
    // Ids are 1 to 128 letters, digits, underscores or hyphens, the rule that requireOpaqueId also
    // applies.
    if (!id.matches(Regex("[A-Za-z0-9_-]{1,128}"))) bad()
    return ServiceAccount(
        id, root.str("email", 3, 254), root.bool("admin"), status, deviceLimit,
        expiresAt,
    )
}
/**
 * Returns the list unchanged when every id is distinct; a single repeated id fails the whole list.
 */
internal fun uniqueNodes(nodes: List<ServiceNode>): List<ServiceNode> {
    if (nodes.map(ServiceNode::id).toSet().size != nodes.size) throw ServiceException("invalid_response")
    return nodes
}
/**
 * admin selects the status rule below; the default applies the stricter client rule.
 */
internal fun parseNode(element: JsonElement, admin: Boolean = false): ServiceNode = with(asObject(element)) {
    exact(setOf("id", "country", "name", "endpoint", "server_public_key", "status", "revision", "available", "last_ack_at"))
    // A year-one timestamp counts as no acknowledgement, the same rule nullableGoTime applies.
    val lastAckAt = nullableString("last_ack_at")?.instant()?.takeIf { it != Instant.parse("0001-01-01T00:00:00Z") }
    val status = str("status", 1, 16)
    val available = bool("available")
    // Clients accept only published, available nodes; admins also accept draft, withdrawn and
    // retired nodes, but available must be false unless the status is published.
    if (if (admin) {
            status !in setOf("draft", "published", "withdrawn", "retired") || (available && status != "published")
        } else status != "published" || !available) bad()
    val id = str("id", 1, 128)
    if (!id.matches(Regex("[A-Za-z0-9_-]{1,128}"))) bad()
    val country = str("country", 2, 2)
    if (!country.matches(Regex("[A-Z]{2}"))) bad()
    val name = str("name", 1, 256)
    // Bounded twice: at most 256 UTF-16 units and at most 64 code points, so 64 characters of two
    // units each still pass.
    if (name.codePointCount(0, name.length) > 64) bad()
    val endpoint = str("endpoint", 1, 64).also(::validateEndpoint)
    val serverPublicKey = str("server_public_key", 64, 64)
    // An all-zero key is rejected even though it matches the hex pattern.
    if (!serverPublicKey.matches(Regex("[0-9a-f]{64}")) || serverPublicKey.all { it == '0' }) bad()
    val revision = long("revision")
    // long() already rejects negatives, so this check only adds zero to the refused values.
    if (revision <= 0) bad()
    ServiceNode(id, country, name, endpoint, serverPublicKey, status, revision, available, lastAckAt)
}
/**
 * Keys here are capitalised, and the response must hold all five and no others.
 */
internal fun JsonObject.parseDevices(): ServiceDevices {
    exact(setOf("Revision", "Entitlement", "Slots", "NextReplacementAt", "LastMutationAt"))
    val entitlement = obj("Entitlement")
    entitlement.exact(setOf("Status", "DeviceLimit", "ExpiresAt"))
    val status = entitlement.integer("Status")
    if (status !in 0..3) bad()
    val deviceLimit = entitlement.integer("DeviceLimit")
    if (deviceLimit !in 1..5) bad()
    val slotsJson = arr("Slots")
    // Exactly five slots are required, whatever the device limit.
    if (slotsJson.size() != 5) bad()
    val slots = (0 until slotsJson.size()).map { index ->
        val slot = asObject(slotsJson[index])
        slot.exact(setOf("Used", "DeviceID", "PublicKey"))
        val used = slot.bool("Used")
        val deviceId = slot.str("DeviceID", 0, 128)
        val publicKey = slot.str("PublicKey", 0, 64)
        // A slot with both id and key must be marked used; a slot with only one of them, or with
        // values while unused, fails; a used slot with both empty passes.
        if (used && deviceId.isNotEmpty() && publicKey.isNotEmpty()) {
            requireOpaqueId(deviceId)
            publicKey.validPublicKey()
        } else if (deviceId.isNotEmpty() || publicKey.isNotEmpty()) {
            bad()
        }
        ServiceDeviceSlot(used, deviceId, publicKey)
    }
    // Occupied slots must lie within the device limit.
    if (slots.withIndex().any { (index, slot) -> index >= deviceLimit && slot.deviceId.isNotEmpty() }) bad()
    // Active slots are the ones with a device id; no two may share an id or a public key.
    val activeSlots = slots.filter { it.deviceId.isNotEmpty() }
    if (activeSlots.map(ServiceDeviceSlot::deviceId).toSet().size != activeSlots.size ||
        activeSlots.map(ServiceDeviceSlot::publicKey).toSet().size != activeSlots.size) bad()
    // Revision is read only after all slot checks; ExpiresAt comes from the nested Entitlement
    // object, the other two times from the root.
    return ServiceDevices(long("Revision"), status, deviceLimit, entitlement.nullableGoTime("ExpiresAt"), slots, nullableGoTime("NextReplacementAt"), nullableGoTime("LastMutationAt"))
}
internal fun JsonObject.parseAccountReceipt(): ServiceAccountReceipt {
    exact(setOf("account", "revision"))
    return ServiceAccountReceipt(parseAccount(obj("account")), long("revision"))
}
internal fun JsonObject.parseDeviceReceipt(): ServiceDeviceReceipt {
    exact(setOf("Revision", "DeviceID"))
    val deviceId = str("DeviceID", 1, 128)
    requireOpaqueId(deviceId)
    return ServiceDeviceReceipt(long("Revision"), deviceId)
}
internal fun JsonObject.parseEnrollment(): ServiceEnrollment {
    // id and status are read before the key set is checked, because the allowed keys depend on the
    // status.
    val id = str("id", 1, 128)
    requireOpaqueId(id)
    val status = str("status", 1, 16)
    if (status !in setOf("pending", "ready", "revoked")) bad()
    // Non-ready enrollments must carry no profile key at all, not even one set to null.
    if (status != "ready") {
        exact(setOf("id", "status"))
        return ServiceEnrollment(id, status, null)
    }
    exact(setOf("id", "status", "profile"))
    val profileElement = req("profile")
    // A present but null profile is rejected for ready enrollments.
    if (profileElement.isJsonNull) bad()
    return ServiceEnrollment(id, status, asObject(profileElement).parseConnectionProfile())
}
private fun JsonObject.parseConnectionProfile(): ServiceConnectionProfile {
    exact(
        setOf(
            "protocol", "endpoint", "server_public_key", "device_public_key", "address",
            "dns", "allowed_ips", "ipv6", "mtu", "header_protection_key",
            "obfuscation", "expires_at",
        )
    )
    // Only this protocol string is accepted, and the result stores the constant rather than the
    // input.
    if (str("protocol", 1, 32) != "amneziawg31") bad()
    val endpoint = str("endpoint", 1, 64).also(::validateEndpoint)
    val serverPublic = str("server_public_key", 64, 64).also(String::validPublicKey)
    val devicePublic = str("device_public_key", 64, 64).also(String::validPublicKey)
    // The header protection key follows the same rule as public keys: 64 lowercase hex chars, not
    // all zero.
    val headerKey = str("header_protection_key", 64, 64).also(String::validPublicKey)
    val address = str("address", 1, 18)
    // address must be a single host with /32 whose first octet is 10, or 172 with a second octet
    // of 16 to 31, or 192.168.
    if (!address.endsWith("/32") || !ProfileValidator.unicastIpv4(address.removeSuffix("/32")) || !address.validPrivateAddress()) bad()
    val dns = stringList("dns", 1, 3).also { values -> if (values.any { !ProfileValidator.unicastIpv4(it) }) bad() }
    val allowedIps = stringList("allowed_ips", 1, 1).also {
        if (it != listOf("0.0.0.0/0")) bad()
    }
    val ipv6 = str("ipv6", 1, 16)
    if (ipv6 != "block") bad()
    // mtu must equal the fixed value, which is also written into the result in place of the parsed
    // number.
    if (integer("mtu") != 1372) bad()
    validateAwg31Options(obj("obfuscation"))
    // expires_at is required and non-null here, unlike the nullable expiries elsewhere.
    return ServiceConnectionProfile("amneziawg31", endpoint, serverPublic, devicePublic, address, dns, allowedIps, ipv6, 1372, headerKey, str("expires_at", 20, 40).instant())
}
private fun validateAwg31Options(actual: JsonObject) {
    // The expected object is reparsed on each call, so both sides hold the same Long number
    // primitives and compare by JsonObject equality: any missing, extra or changed field fails.
    val expected = parseServiceJson(
        """{"s1":16,"s2":16,"s3":16,"s4":16,"h1":1,"h2":2,"h3":3,"h4":4,"random_trailers":true,"jc":5,"jmin":10,"jmax":50,"content_padding_addition":"10-100","rekey_after_time":"100-120","rekey_timeout":"3-7","reject_after_time":"150-180","keepalive_timeout":"5-15","max_handshake_attempts":"15-20","disable_cookies":false}"""
    )
    if (actual != expected) bad()
}
/**
 * The array size must lie in min..max, and each element must be a string of 1 to 64 chars with no
 * control chars.
 */
private fun JsonObject.stringList(key: String, min: Int, max: Int): List<String> {
    val values = arr(key)
    if (values.size() !in min..max) bad()
    return (0 until values.size()).map { index ->
        val value = values[index]
        if (!value.isJsonPrimitive || !value.asJsonPrimitive.isString) bad()
        val parsed = value.asString
        parsed.bounded(1, 64)
        parsed
    }
}
/**
 * Returns null for a JSON null and for the year-one zero instant, so both mean no time.
 */
internal fun JsonObject.nullableGoTime(key: String): Instant? {
    val value = nullableString(key) ?: return null
    return value.instant().takeIf { !it.equals(Instant.parse("0001-01-01T00:00:00Z")) }
}
/**
 * Accepts only a private /24 network whose last octet is 0; an octet with leading zeros fails
 * because it differs from its own integer text, and 172 needs a second octet of 16 to 31.
 */
internal fun String.validManagedSubnet(): Boolean {
    if (!endsWith("/24")) return false
    val octets = removeSuffix("/24").split(".")
    if (octets.size != 4 || octets.any { it.toIntOrNull() !in 0..255 || it != it.toIntOrNull().toString() }) return false
    if (octets[3] != "0") return false
    val first = octets[0].toInt()
    val second = octets[1].toInt()
    return first == 10 || (first == 172 && second in 16..31) || (first == 192 && second == 168)
}
/**
 * Same pattern as requireOpaqueId, but for values sent to the service, so it throws
 * invalid_request instead of invalid_response.
 */
internal fun validOpaqueId(value: String) { if (!value.matches(Regex("[A-Za-z0-9_-]{1,128}"))) throw ServiceException("invalid_request") }
internal fun requireOpaqueId(value: String) { if (!value.matches(Regex("[A-Za-z0-9_-]{1,128}"))) bad() }
/**
 * Request-side twin of validPublicKey: 64 lowercase hex chars, not all zero, failing with
 * invalid_request.
 */
internal fun validRequestPublicKey(value: String) { if (!value.matches(Regex("[0-9a-f]{64}")) || value.all { it == '0' }) throw ServiceException("invalid_request") }
internal fun String.validPublicKey() { if (!matches(Regex("[0-9a-f]{64}")) || all { it == '0' }) bad() }
private fun String.validPrivateAddress(): Boolean {
    // mapNotNull drops non-numeric parts, so any such part leaves fewer than four octets and the
    // result is false.
    val octets = removeSuffix("/32").split('.').mapNotNull(String::toIntOrNull)
    if (octets.size != 4 || octets.any { it !in 0..255 }) return false
    return octets[0] == 10 || (octets[0] == 172 && octets[1] in 16..31) ||
        (octets[0] == 192 && octets[1] == 168)
}
/**
 * Missing and extra keys both fail, since the key set must equal fields exactly.
 */
internal fun JsonObject.exact(fields: Set<String>) {
    if (keySet() != fields) bad()
}
internal fun asObject(value: JsonElement): JsonObject {
    if (!value.isJsonObject) bad()
    return value.asJsonObject
}
internal fun JsonObject.obj(key: String): JsonObject = asObject(req(key))
/**
 * Rejects non-arrays and caps the size at MAX_ARRAY_ITEMS, as readServiceValue does while reading.
 */
internal fun JsonObject.arr(key: String): JsonArray { val value = req(key); if (!value.isJsonArray || value.asJsonArray.size() > MAX_ARRAY_ITEMS) bad(); return value.asJsonArray }
/**
 * An absent key fails; an explicit JSON null comes back as JsonNull and is left to the caller.
 */
internal fun JsonObject.req(key: String): JsonElement = get(key) ?: bad()
internal fun JsonObject.str(key: String, min: Int, max: Int): String {
    val v = req(key)
    // Numbers, booleans and null are rejected even where their text would look right.
    if (!v.isJsonPrimitive || !v.asJsonPrimitive.isString) bad()
    return v.asString.also { it.bounded(min, max) }
}
private fun JsonObject.nullableString(key: String): String? {
    val value = req(key)
    if (value.isJsonNull) return null
    if (!value.isJsonPrimitive || !value.asJsonPrimitive.isString) bad()
    // Non-null values are held to 1..40 chars; the longest timestamp instant() accepts, with nine
    // fraction digits and an offset, has 35.
    return value.asString.also { it.bounded(1, 40) }
}
internal fun JsonObject.integer(key: String): Int {
    val value = req(key)
    if (!value.isJsonPrimitive || !value.asJsonPrimitive.isNumber) bad()
    return try {
        // intValueExact throws for values outside Int, which becomes bad(); for example 2147483648
        // fails.
        value.asBigDecimal.intValueExact()
    } catch (_: Exception) {
        bad()
    }
}
internal fun JsonObject.long(key: String): Long {
    val v = req(key)
    if (!v.isJsonPrimitive || !v.asJsonPrimitive.isNumber) bad()
    return try {
        // Negative values fail as well, so every long field is zero or more.
        v.asBigDecimal.longValueExact().takeIf { it >= 0 } ?: bad()
    } catch (_: Exception) {
        bad()
    }
}
internal fun JsonObject.bool(key: String): Boolean { val v = req(key); if (!v.isJsonPrimitive || !v.asJsonPrimitive.isBoolean) bad(); return v.asBoolean }
internal fun String.instant(): Instant = try {
    // The pattern is checked first because the ISO formatter alone would also take looser forms,
    // such as times without seconds.
    if (!matches(SERVICE_TIMESTAMP)) bad()
    OffsetDateTime.parse(this, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant()
} catch (_: Exception) {
    bad()
}
/**
 * 32 bytes encode to 43 unpadded base64url chars, so only that length can match.
 */
internal fun isCanonicalToken(value: String): Boolean {
    if (!value.matches(Regex("[A-Za-z0-9_-]{43}"))) return false
    return try {
        val decoded = Base64.getUrlDecoder().decode(value)
        // Re-encoding must give back the same text, which refuses tokens whose last char carries
        // nonzero spare bits; the decoded bytes are zeroed in either case.
        try { decoded.size == 32 && Base64.getUrlEncoder().withoutPadding().encodeToString(decoded) == value } finally { decoded.fill(0) }
    } catch (_: Exception) { false }
}
/**
 * Counts UTF-8 bytes, not chars: eight two-byte characters give 16 bytes and pass, and an unpaired
 * surrogate makes the encoder fail, giving false.
 */
internal fun CharArray.validPasswordBytes(): Boolean = try {
    val value = StandardCharsets.UTF_8.newEncoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .encode(CharBuffer.wrap(this))
    try { value.remaining() in 8..256 } finally {
        // Wipes the encoded bytes before the result is returned.
        if (value.hasArray()) value.array().fill(0)
    }
} catch (_: Exception) { false }
/**
 * Expects host:port with a dotted IPv4 host; the last colon separates the two parts.
 */
internal fun validateEndpoint(value: String) {
    val separator = value.lastIndexOf(':')
    if (separator <= 0 || separator == value.lastIndex) bad()
    val host = value.substring(0, separator)
    val port = value.substring(separator + 1)
    if (!ProfileValidator.unicastIpv4(host) || !port.matches(Regex("[0-9]{1,5}"))) bad()
    // port already matched one to five digits, so toIntOrNull cannot fail here; the range check
    // removes 0 and values above 65535.
    val portNumber = port.toIntOrNull() ?: bad()
    if (portNumber !in 1..65535) bad()
    val octets = host.split('.').map(String::toInt)
    // The three documentation prefixes skip the checks below; every other host fails if its first
    // octet is 0, 10 or 127, or if it lies in 169.254, 172.16 to 172.31 or 192.168.
    val documentation = host.startsWith("192.0.2.") || host.startsWith("198.51.100.") || host.startsWith("203.0.113.")
    if (!documentation) {
        val a = octets[0]
        val b = octets[1]
        if (a == 0 || a == 10 || a == 127 || (a == 169 && b == 254) || (a == 172 && b in 16..31) || (a == 192 && b == 168)) bad()
    }
}
internal fun parseServiceJson(text: String): JsonObject {
    // Size is measured in encoded UTF-8 bytes, so multi-byte text reaches the limit sooner than
    // its char count suggests.
    if (text.toByteArray(Charsets.UTF_8).size > MAX_RESPONSE_BYTES) bad()
    return try {
        JsonReader(StringReader(text)).use { reader ->
            reader.setStrictness(Strictness.STRICT)
            val value = readServiceValue(reader, 0)
            // The top-level value must be an object, with nothing after it in the text.
            if (!value.isJsonObject || reader.peek() != JsonToken.END_DOCUMENT) bad()
            value.asJsonObject
        }
    } catch (_: ServiceException) {
        // Both handlers give the same code, so any reader or limit failure ends as
        // invalid_response.
        throw ServiceException("invalid_response")
    } catch (error: Exception) {
        throw ServiceException("invalid_response")
    }
}
// Reads one value with limits on nesting depth, object names, array size and string length.
private fun readServiceValue(reader: JsonReader, depth: Int): JsonElement {
    // Depth is 0 at the top value, so values may sit at most eight levels deep and a ninth level
    // fails.
    if (depth > 8) bad()
    return when (reader.peek()) {
        JsonToken.BEGIN_OBJECT -> {
            reader.beginObject()
            val result = JsonObject()
            val names = LinkedHashSet<String>()
            while (reader.hasNext()) {
                val name = reader.nextName()
                // Names over 80 chars, repeated names and objects with more than 128 members all
                // fail; without the duplicate check, JsonObject.add would keep only the last
                // value.
                if (name.length > 80 || !names.add(name) || names.size > 128) bad()
                result.add(name, readServiceValue(reader, depth + 1))
            }
            reader.endObject()
            result
        }
        JsonToken.BEGIN_ARRAY -> {
            reader.beginArray()
            val result = JsonArray()
            while (reader.hasNext()) {
                if (result.size() >= MAX_ARRAY_ITEMS) bad(); result.add(readServiceValue(reader, depth + 1))
            }
            reader.endArray()
            result
        }
        // Strings longer than MAX_REQUEST_BYTES chars fail as soon as they are read.
        JsonToken.STRING -> JsonPrimitive(reader.nextString().also { if (it.length > MAX_REQUEST_BYTES) bad() })
        JsonToken.NUMBER -> {
            val raw = reader.nextString()
            // Only plain integers pass: a fraction, an exponent, a leading zero or a plus sign
            // fails, and a value beyond the Long range fails in toLong and maps to
            // invalid_response.
            if (!raw.matches(Regex("-?(0|[1-9][0-9]*)"))) bad()
            JsonPrimitive(raw.toLong())
        }
        JsonToken.BOOLEAN -> JsonPrimitive(reader.nextBoolean())
        JsonToken.NULL -> {
            reader.nextNull()
            JsonNull.INSTANCE
        }
        else -> bad()
    }
}
/**
 * Invalid UTF-8 fails instead of being replaced with U+FFFD.
 */
internal fun decodeUtf8(bytes: ByteArray): String = try {
    StandardCharsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes))
        .toString()
} catch (_: Exception) {
    bad()
}
/**
 * Length counts UTF-16 units; C0 controls and DEL are refused, while all other chars pass.
 */
internal fun String.bounded(min: Int, max: Int) { if (length !in min..max || any { it.code < 0x20 || it == '\u007f' }) throw ServiceException("invalid_response") }
internal fun bad(): Nothing = throw ServiceException("invalid_response")
// Service failures and cancellation pass through unchanged; any other exception becomes
// invalid_response, so the API throws only ServiceException.
internal fun rethrow(thrown: Throwable): Throwable =
    if (thrown is ServiceException || thrown is CancellationException || thrown !is Exception) thrown
    else ServiceException("invalid_response")
/**
 * URLEncoder writes a space as + and a literal + as %2B, so replacing + afterwards is unambiguous:
 * a b+c becomes a%20b%2Bc.
 */
internal fun encodePath(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")
/**
 * Gson writes a quoted, escaped JSON string literal, so a"b becomes "a\"b".
 */
internal fun quote(value: String): String = Gson().toJson(value)
// Builds the body without turning the password into a String; all buffers are wiped afterwards.
internal fun credentialJson(
    email: String,
    password: CharArray,
    deviceClaim: String?,
    trialCode: String?,
): ByteArray {
    // Declared outside the try so that finally can wipe whichever buffers exist when a failure
    // happens.
    var encoded: ByteBuffer? = null
    var json: CharBuffer? = null
    return try {
        val quotedEmail = Gson().toJson(email)
        json = CharBuffer.allocate(quotedEmail.length + password.size * 6 + 192)
        json.put("""{"email":""")
        json.put(quotedEmail)
        json.put(""","password":"""")
        // Escapes by hand so the password never becomes a String; quote, backslash and control
        // chars get JSON escapes, and every other char is copied unchanged.
        for (value in password) {
            when (value.code) {
                0x22 -> json.put("\\\"")
                0x5c -> json.put("\\\\")
                0x0a -> json.put("\\n")
                0x0d -> json.put("\\r")
                0x09 -> json.put("\\t")
                in 0x00..0x1f -> json.put("\\u%04x".format(value.code))
                else -> json.put(value)
            }
        }
        json.put(""""""")
        if (deviceClaim != null) {
            json.put(""","device_claim":""").put(Gson().toJson(deviceClaim))
        }
        if (trialCode != null) {
            json.put(""","trial_code":""").put(Gson().toJson(trialCode))
        }
        json.put("""}""")
        // flip sets the limit to the written length, so only that part is encoded.
        json.flip()
        encoded = StandardCharsets.UTF_8.newEncoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .encode(json)
        // Copies the bytes into a new array that the caller owns; the source buffers are wiped in
        // finally.
        ByteArray(encoded.remaining()).also(encoded::get)
    } catch (_: Exception) {
        // Any failure, such as an unpaired surrogate the encoder refuses, is reported as
        // invalid_credentials.
        throw ServiceException("invalid_credentials")
    } finally {
        encoded?.takeIf(ByteBuffer::hasArray)?.array()?.fill(0)
        // Zeroes the whole backing array of the char buffer, not just the part that was written.
        json?.array()?.fill('\u0000')
    }
}
