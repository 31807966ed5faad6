/*
 * The on-disk form of the split-tunnel list: a JSON object naming the owning app's package and the
 * sorted package names excluded from the VPN, {"version":1,"package":"…","excluded":["…"]}.
 * decode accepts only that exact shape for the given owner and throws split_invalid_policy
 * otherwise.
 */
package app.welberia.client.vpn

import app.welberia.client.model.StrictJson
import com.google.gson.JsonArray
import com.google.gson.JsonObject

internal object SplitTunnelPolicy {
    private val PACKAGE_NAME = Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")
    private const val MAX_PACKAGES = 256

    fun encode(packages: Set<String>, ownPackage: String): ByteArray {
        if (packages.size > MAX_PACKAGES || !packages.all(::validName)) throw SplitTunnelException("split_invalid_policy")
        val value = JsonObject()
        value.addProperty("version", 1)
        value.addProperty("package", ownPackage)
        value.add("excluded", JsonArray().apply { packages.sorted().forEach(::add) })
        return value.toString().toByteArray(Charsets.UTF_8)
    }

    fun decode(bytes: ByteArray, ownPackage: String): Set<String> = try {
        val value = StrictJson.parse(String(bytes, Charsets.UTF_8))
        require(value.keySet() == setOf("version", "package", "excluded"))
        require(value["version"].asJsonPrimitive.isNumber && value["version"].asLong == 1L)
        require(value["package"].asJsonPrimitive.isString && value["package"].asString == ownPackage)
        val names = value["excluded"].asJsonArray.map { element ->
            require(element.isJsonPrimitive && element.asJsonPrimitive.isString)
            element.asString.also { require(validName(it)) }
        }
        require(names.size <= MAX_PACKAGES && names.toSet().size == names.size)
        names.toSet()
    } catch (_: Exception) {
        throw SplitTunnelException("split_invalid_policy")
    }

    private fun validName(name: String) = name.length <= 255 && PACKAGE_NAME.matches(name)
}
