/*
 * Stands in for the control service's app-update publishing (see ControlServer.kt): GET /v1/app-updates/{user|admin}
 * answers the manifest of the offered release for that audience (version_code, version_name, release_notes,
 * download_path, sha256, size_bytes, as the app's update/UpdateManifest.kt reads them) and GET /downloads/<file>.apk
 * serves the package. The packages are the ones the build makes from the app's manifest and signs with its update
 * key (src/build/PrepareAndroid.java: target/update/downloads, version codes in index.properties there); the hash and
 * size are computed from the file each time.
 * Which release is offered: control.updateOffer (a versionName; unset: the newest package of the audience), and
 * control.updateCorrupt=true serves each package with one byte changed (same length), as a damaged transfer would.
 * The publisher may change both at run time: POST /stand-in/app-update {"version_name": "...", "corrupt": false}.
 */
package app.welberia.control

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.security.MessageDigest
import java.util.Properties

class UpdateOffers(private val dir: File, @Volatile private var offer: String?, @Volatile private var corrupt: Boolean) {
    /** Serves the exchange if it is one of the update paths; false otherwise. */
    fun serve(exchange: HttpExchange): Boolean {
        val route = exchange.requestMethod + " " + exchange.requestURI.rawPath
        Regex("GET /v1/app-updates/(user|admin)").matchEntire(route)?.let { return json(exchange, manifest(it.groupValues[1] == "admin")) }
        Regex("GET /downloads/(WelbeRia-[A-Za-z0-9.-]+\\.apk)").matchEntire(route)?.let { return download(exchange, it.groupValues[1]) }
        if (route == "POST /stand-in/app-update") {
            val body = JsonParser.parseString(exchange.requestBody.readNBytes(4096).decodeToString()).asJsonObject
            offer = body.get("version_name")?.takeUnless { it.isJsonNull }?.asString
            corrupt = body.get("corrupt")?.asBoolean ?: false
            exchange.sendResponseHeaders(204, -1)
            return true
        }
        return false
    }

    private fun codes(): Map<String, Long> = Properties().apply {
        File(dir, "index.properties").takeIf(File::isFile)?.reader()?.use(::load)
    }.let { index -> index.stringPropertyNames().associateWith { index.getProperty(it).toLong() } }

    /** The offered release's manifest for the audience, or null when the build made no such package. */
    private fun manifest(admin: Boolean): JsonObject? {
        val prefix = if (admin) "WelbeRia-Admin-" else "WelbeRia-"
        val packages = codes().filterKeys { name ->
            name.startsWith(prefix) && (admin || !name.startsWith("WelbeRia-Admin-")) && File(dir, name).isFile
        }
        val version = offer
        val chosen = (if (version == null) packages.entries.maxByOrNull { it.value } else packages.entries.find { it.key == "$prefix$version.apk" })
            ?: return null
        val file = File(dir, chosen.key)
        val name = chosen.key.removePrefix(prefix).removeSuffix(".apk")
        return JsonObject().apply {
            addProperty("version_code", chosen.value)
            addProperty("version_name", name)
            addProperty("release_notes", "WelbeRia $name for ${if (admin) "administrators" else "users"}.")
            addProperty("download_path", "/downloads/${chosen.key}")
            addProperty("sha256", MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) })
            addProperty("size_bytes", file.length())
        }
    }

    private fun json(exchange: HttpExchange, manifest: JsonObject?): Boolean {
        val bytes = (manifest ?: JsonObject().apply { addProperty("error", "not_found") }).toString().encodeToByteArray()
        exchange.responseHeaders.add("Cache-Control", "no-store")
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(if (manifest == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
        return true
    }

    private fun download(exchange: HttpExchange, name: String): Boolean {
        val file = File(dir, name)
        if (name !in codes() || !file.isFile) return json(exchange, null)
        val bytes = file.readBytes()
        if (corrupt) bytes[bytes.size / 2] = (bytes[bytes.size / 2].toInt() xor 0x01).toByte()
        exchange.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
        return true
    }
}
