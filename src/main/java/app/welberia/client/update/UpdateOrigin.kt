/*
 * Validates an update server origin string and builds download URLs from it. parse accepts only an
 * https URI with a host and nothing more, lowercases the host, defaults the port to 443 and keeps
 * the canonical prefix, which url then joins to a strictly checked absolute path. Failures throw
 * IllegalArgumentException with update_origin or update_path.
 */
package app.welberia.client.update

import java.net.URI
import java.util.Locale

data class UpdateOrigin(
    val host: String,
    val port: Int,
    val canonical: String
) {
    // Accepts only plain absolute paths: no query, fragment, backslash or dot segments.
    fun url(path: String): String {
        require(path.startsWith("/") && !path.startsWith("//") && !path.any { it == '?' || it == '#' || it == '\\' }) { "update_path" }
        require(Regex("/[A-Za-z0-9._/-]+").matches(path)) { "update_path" }
        // The regex admits dots, so segments such as /a/../b are rejected here instead.
        require(path.split('/').none { it == "." || it == ".." }) { "update_path" }
        val uri = URI(path)
        require(uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null && uri.rawPath == path) { "update_path" }
        return "$canonical$path"
    }

    companion object {
        fun parse(value: String): UpdateOrigin {
            val uri = URI(value)
            val parsedHost = uri.host
            require(
                uri.scheme.equals("https", true) &&
                    !parsedHost.isNullOrBlank() &&
                    uri.rawUserInfo == null &&
                    uri.rawPath.isNullOrEmpty() &&
                    uri.rawQuery == null &&
                    uri.rawFragment == null &&
                    value.none { it.isWhitespace() || it == '\\' }
            ) { "update_origin" }
            val normalizedHost = parsedHost.lowercase(Locale.ROOT)
            val normalizedPort = uri.port.takeIf { it != -1 } ?: 443
            require(normalizedPort in 1..65_535) { "update_origin" }
            val canonical = buildString {
                append("https://")
                append(normalizedHost)
                if (normalizedPort != 443) append(':').append(normalizedPort)
            }
            return UpdateOrigin(normalizedHost, normalizedPort, canonical)
        }
    }
}
