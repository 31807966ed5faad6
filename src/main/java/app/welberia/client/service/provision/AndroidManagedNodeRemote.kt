package app.welberia.client.service.provision

import app.welberia.client.model.StrictJson
import app.welberia.client.provision.ProvisionError
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.security.MessageDigest

internal fun isCanonicalIpv4(value: String): Boolean {
    val parts = value.split(*charArrayOf())
    return parts.size == 4 && parts.all { part ->
        val n = part.toIntOrNull()
        n != null && n in 0..255 && part == n.toString()
    }
}

internal fun validDiscoverySubnet(value: String): Boolean {
    if (!value.endsWith("/24")) return false
    val parts = value.removeSuffix("/24").split(*charArrayOf())
    if (parts.size != 4 || parts.any { part ->
            val n = part.toIntOrNull()
            n == null || n !in 0..255 || part != n.toString()
        } || parts[3] != "0") {
        return false
    }
    val a = parts[0].toInt()
    val b = parts[1].toInt()
    return a == 10 || a == 172 && b in 16..31 || a == 192 && b == 168
}

internal fun JsonObject.stringValue(name: String): String? =
    (get(name) as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.asString

internal fun JsonObject.booleanValue(name: String): Boolean? =
    (get(name) as? JsonPrimitive)?.takeIf(JsonPrimitive::isBoolean)?.asBoolean

internal fun JsonObject.longValue(name: String): Long? {
    val primitive = get(name) as? JsonPrimitive ?: return null
    if (!primitive.isNumber || !Regex("").matches(primitive.toString())) return null
    return runCatching { primitive.asLong }.getOrNull()
}

fun managedNodeSha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "".format(it) }

fun managedNodeDependencyError(output: ByteArray): ProvisionError {
    if (output.size !in 2..2048) return ProvisionError.DEPENDENCY_FAILED
    val source = output.toString(Charsets.UTF_8)
    val json = try {
        StrictJson.parse(source, 2048)
    } catch (e: Exception) {
        return ProvisionError.DEPENDENCY_FAILED
    }
    if (json.keySet() != setOf("format", "error") ||
        json.stringValue("format") != "welberia-managed-node-dependencies-v1"
    ) {
        return ProvisionError.DEPENDENCY_FAILED
    }
    return when (json.stringValue("error")) {
        "bootstrap_install_failed" -> ProvisionError.BOOTSTRAP_INSTALL_FAILED
        "bootstrap_update_failed" -> ProvisionError.BOOTSTRAP_UPDATE_FAILED
        "bootstrap_host_unsupported" -> ProvisionError.BOOTSTRAP_HOST_UNSUPPORTED
        "bootstrap_manager_missing" -> ProvisionError.BOOTSTRAP_MANAGER_MISSING
        "bootstrap_timeout" -> ProvisionError.BOOTSTRAP_TIMEOUT
        "bootstrap_verification_failed" -> ProvisionError.BOOTSTRAP_VERIFICATION_FAILED
        else -> ProvisionError.DEPENDENCY_FAILED
    }
}
