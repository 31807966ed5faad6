/*
 * Converts profile JSON text to a WelbeRiaProfile and back, with strict checks on keys and value
 * types. decode parses the text, rejects any managedServerId key, and passes the object to
 * decodeObject. decodeObject rejects unknown keys, reads each field through a typed helper that
 * falls back to a default where one is given, then runs ProfileValidator. encode validates first
 * and drops managedServerId from its output.
 */
package app.welberia.client.model

import com.google.gson.Gson
import com.google.gson.JsonObject

object ProfileCodec {
    /**
     * Allowed keys. Any other key fails the whole decode with unknown_profile_field, even when its
     * value is null.
     */
    private val fields = setOf(
        "id", "name", "privateKey", "publicKey", "headerProtectionKey", "addresses",
        "endpointHost", "endpointPort", "dns", "allowedIps", "mtu", "persistentKeepalive",
        "schemaVersion", "protocol", "coreVersion", "presharedKey", "s1", "s2", "s3", "s4",
        "h1", "h2", "h3", "h4", "dataBudget", "controlBudget", "maxUdpPayload",
        "managedServerId", "clientPublicKey", "enrollmentName",
    )

    fun decode(text: String): WelbeRiaProfile {
        val root = StrictJson.parse(text)
        // Text input must not carry a managed server id
        if (root.has("managedServerId")) throw ClientException("invalid_profile")
        return decodeObject(root)
    }

    /**
     * Unlike decode, this path accepts managedServerId.
     */
    internal fun decodeObject(obj: JsonObject): WelbeRiaProfile {
        if (obj.keySet().any { it !in fields }) throw ClientException("unknown_profile_field")

        fun string(key: String, default: String? = null): String {
            // A missing key yields the default, or invalid_profile when there is none. A JSON null
            // or a number is never coerced to text.
            val element = obj.get(key) ?: return default ?: throw ClientException("invalid_profile")
            if (!element.isJsonPrimitive || !element.asJsonPrimitive.isString) {
                throw ClientException("invalid_profile")
            }
            return element.asString
        }

        fun integer(key: String, default: Int): Int {
            val element = obj.get(key) ?: return default
            // Only plain non-negative integers of at most nine digits are accepted
            if (element.isJsonPrimitive && element.asJsonPrimitive.isNumber &&
                Regex("0|[1-9][0-9]{0,8}").matches(element.toString())
            ) {
                // The nine-digit cap keeps values at or below 999999999, so asInt cannot overflow.
                // For example, 12 passes, while 012, 1.0 and -1 reach the throw.
                return element.asInt
            }
            throw ClientException("invalid_profile")
        }

        fun list(key: String, default: List<String>? = null): List<String> {
            val element = obj.get(key) ?: return default ?: throw ClientException("invalid_profile")
            // An empty array is accepted, and each entry must be a JSON string.
            if (!element.isJsonArray || element.asJsonArray.size() > 4) {
                throw ClientException("invalid_profile")
            }
            return element.asJsonArray.map {
                if (!it.isJsonPrimitive || !it.asJsonPrimitive.isString) {
                    throw ClientException("invalid_profile")
                }
                it.asString
            }
        }

        // A missing key and an explicit JSON null both give null. Any other value must be a
        // string.
        fun optional(key: String): String? =
            if (obj.get(key) != null && !obj.get(key).isJsonNull) string(key) else null

        // Defaults apply only to missing keys. A profile without mtu gets 1372, but mtu set to
        // null fails in integer.
        val profile = WelbeRiaProfile(
            id = string("id"),
            name = string("name"),
            privateKey = string("privateKey"),
            publicKey = string("publicKey"),
            headerProtectionKey = string("headerProtectionKey"),
            addresses = list("addresses"),
            endpointHost = string("endpointHost"),
            endpointPort = integer("endpointPort", 0),
            dns = list("dns", listOf("1.1.1.1")),
            allowedIps = list("allowedIps", listOf("0.0.0.0/0")),
            mtu = integer("mtu", 1372),
            persistentKeepalive = integer("persistentKeepalive", 25),
            schemaVersion = integer("schemaVersion", 1),
            protocol = string("protocol", "welberia"),
            coreVersion = string("coreVersion", "0.1"),
            presharedKey = optional("presharedKey"),
            s1 = integer("s1", 16), s2 = integer("s2", 16),
            s3 = integer("s3", 16), s4 = integer("s4", 16),
            h1 = integer("h1", 1), h2 = integer("h2", 2),
            h3 = integer("h3", 3), h4 = integer("h4", 4),
            dataBudget = integer("dataBudget", 64),
            controlBudget = integer("controlBudget", 256),
            maxUdpPayload = integer("maxUdpPayload", 1420),
            managedServerId = optional("managedServerId"),
            clientPublicKey = optional("clientPublicKey"),
            enrollmentName = optional("enrollmentName"),
        )
        // Type errors have already surfaced as invalid_profile before any validator rule runs.
        ProfileValidator.validate(profile)
        return profile
    }

    fun encode(value: WelbeRiaProfile): String {
        ProfileValidator.validate(value)
        // Goes through a JSON tree so managedServerId can be removed, which means the output never
        // trips decode's check on that key.
        return Gson().toJson(Gson().toJsonTree(value).asJsonObject.apply { remove("managedServerId") })
    }
}
