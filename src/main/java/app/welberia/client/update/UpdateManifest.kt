/*
 * Turns raw manifest bytes into an UpdateManifest. It decodes UTF-8 strictly, requires one strict
 * JSON object with exactly six known keys, each appearing once, then checks the range and format
 * of each field. Every failure throws with a short code naming the problem field. The admin flag
 * selects which download path is accepted, tying the path to the version name. The resulting
 * sizeBytes and sha256 are what UpdateArtifactDownload.copy enforces on the downloaded file.
 */
package app.welberia.client.update

import com.google.gson.Strictness
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.IOException
import java.io.StringReader
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

data class UpdateManifest(
    val versionCode: Long,
    val versionName: String,
    val releaseNotes: String,
    val downloadPath: String,
    val sha256: String,
    val sizeBytes: Long,
) {
    companion object {
        /**
         * 32 × 1,024 = 32,768 bytes of raw manifest at most.
         */
        const val MAX_MANIFEST_BYTES = 32 * 1024
        /**
         * 2,147,483,647, the largest Int.
         */
        const val MAX_VERSION_CODE = Int.MAX_VALUE.toLong()
        internal const val MAX_NOTES_CHARS = 4_000
        /**
         * 100 × 1,024 × 1,024 = 104,857,600 bytes, also the hard stop in the download copy.
         */
        internal const val MAX_APK_BYTES = 100L * 1024 * 1024
        private val HASH = Regex("[0-9a-f]{64}")
        private val VERSION_NAME = Regex("[0-9]+(\\.[0-9]+){1,3}(-dev|-preview)?")
        /**
         * Rejects signs, leading zeros, fractions and exponents: "0" and "42" pass; "042", "-1",
         * "1.0" and "1e3" fail.
         */
        private val CANONICAL_INTEGER = Regex("(?:0|[1-9][0-9]*)")

        /**
         * For example, admin with "1.2.3" gives "/downloads/WelbeRia-Admin-1.2.3.apk".
         */
        fun expectedPath(admin: Boolean, versionName: String): String =
            "/downloads/" +
                (if (admin) {
                    "WelbeRia-Admin-"
                } else {
                    "WelbeRia-"
                }) +
                "$versionName.apk"

        fun parse(bytes: ByteArray, admin: Boolean): UpdateManifest {
            // Empty input and input over 32,768 bytes are rejected before decoding.
            require(bytes.size in 1..MAX_MANIFEST_BYTES) { "manifest_size" }
            val allowed = setOf("version_code", "version_name", "release_notes", "download_path", "sha256", "size_bytes")
            val seen = mutableSetOf<String>()
            // REPORT makes invalid UTF-8 throw instead of being replaced with substitute
            // characters.
            val raw = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
            // Each holder stays null until its key is read.
            var code: Long? = null
            var version: String? = null
            var notes: String? = null
            var path: String? = null
            var hash: String? = null
            var size: Long? = null
            JsonReader(StringReader(raw)).use { reader ->
                reader.strictness = Strictness.STRICT
                require(reader.peek() == JsonToken.BEGIN_OBJECT) { "manifest_json" }
                reader.beginObject()
                while (reader.hasNext()) {
                    val key = reader.nextName()
                    // An unknown key, or a key seen twice (seen.add returns false), fails here.
                    require(key in allowed && seen.add(key)) { "manifest_fields" }
                    when (key) {
                        "version_code" -> {
                            // Requiring a NUMBER token rejects a quoted "5", which nextString
                            // would otherwise accept.
                            require(reader.peek() == JsonToken.NUMBER) { "manifest_number" }
                            code = readCanonicalInteger(reader)
                        }
                        "version_name" -> {
                            require(reader.peek() == JsonToken.STRING) { "manifest_version_name" }
                            version = reader.nextString()
                        }
                        "release_notes" -> {
                            require(reader.peek() == JsonToken.STRING) { "manifest_release_notes" }
                            notes = reader.nextString()
                        }
                        "download_path" -> {
                            require(reader.peek() == JsonToken.STRING) { "manifest_path" }
                            path = reader.nextString()
                        }
                        "sha256" -> {
                            require(reader.peek() == JsonToken.STRING) { "manifest_hash" }
                            hash = reader.nextString()
                        }
                        "size_bytes" -> {
                            require(reader.peek() == JsonToken.NUMBER) { "manifest_number" }
                            size = readCanonicalInteger(reader)
                        }
                    }
                }
                reader.endObject()
                // Rejects any content after the closing brace.
                require(reader.peek() == JsonToken.END_DOCUMENT) { "manifest_json" }
            }
            // Together with the earlier key check, this means all six keys were present exactly
            // once.
            require(seen == allowed) { "manifest_fields" }
            // After that check every holder is assigned; checkNotNull converts them to non-null
            // types.
            val versionCode = checkNotNull(code) { "manifest_version_code" }
            val versionName = checkNotNull(version) { "manifest_version_name" }
            val releaseNotes = checkNotNull(notes) { "manifest_release_notes" }
            val downloadPath = checkNotNull(path) { "manifest_path" }
            val sha256 = checkNotNull(hash) { "manifest_hash" }
            val sizeBytes = checkNotNull(size) { "manifest_size" }
            require(versionCode in 1..MAX_VERSION_CODE) { "manifest_version_code" }
            // At most 40 characters.
            require(versionName.length <= 40 && versionName.matches(VERSION_NAME)) { "manifest_version_name" }
            // Notes may not contain control characters (other than newline and tab) or bidirectional formatting marks.
            require(
                releaseNotes.isNotBlank() &&
                    releaseNotes.length <= MAX_NOTES_CHARS &&
                    releaseNotes.all { it >= ' ' || it == '\n' || it == '\t' } &&
                    releaseNotes.none {
                        it.code == 0x7f || it.code == 0x061c ||
                            it.code in 0x200e..0x200f || it.code in 0x202a..0x202e ||
                            it.code in 0x2066..0x206f
                    },
            ) { "manifest_release_notes" }
            // The path must equal what expectedPath builds from the already validated version
            // name: non-admin "2.0" must be exactly "/downloads/WelbeRia-2.0.apk".
            require(downloadPath == expectedPath(admin, versionName)) { "manifest_path" }
            // Exactly 64 lowercase hex digits, so uppercase is rejected. This matches the
            // lowercase formatting in the download hash comparison.
            require(sha256.matches(HASH)) { "manifest_hash" }
            // Between 1 and 104,857,600 bytes.
            require(sizeBytes in 1..MAX_APK_BYTES) { "manifest_size" }
            return UpdateManifest(versionCode, versionName, releaseNotes, downloadPath, sha256, sizeBytes)
        }

        @Throws(IOException::class)
        private fun readCanonicalInteger(reader: JsonReader): Long {
            // On a NUMBER token nextString returns its literal text, so the format is checked
            // before conversion.
            val value = reader.nextString()
            require(value.matches(CANONICAL_INTEGER)) { "manifest_number" }
            // Canonical digits can still exceed Long; "9223372036854775808" gives null and fails
            // here.
            return checkNotNull(value.toLongOrNull()) { "manifest_number" }
        }
    }
}
