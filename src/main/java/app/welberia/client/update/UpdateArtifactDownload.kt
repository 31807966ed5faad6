/*
 * Streams an update package from an input stream into a newly created file, counting bytes and
 * computing its SHA-256 as it writes. It then checks the exact size and the lowercase-hex hash
 * against the parsed manifest. The caller's checkActive callback runs before every read and once
 * after the stream ends, so throwing from it cancels the copy.
 */
package app.welberia.client.update

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

internal object UpdateArtifactDownload {
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun copy(
        input: InputStream,
        target: File,
        manifest: UpdateManifest,
        checkActive: () -> Unit = {},
    ): File {
        // If the target already exists or cannot be created, the "update_storage" error is thrown
        // outside the try, so a file that was already there is never deleted.
        require(!target.exists() && target.createNewFile()) { "update_storage" }
        // Any failure after the file was created removes the partial download.
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(32_768)
            var bytes = 0L
            input.use { source ->
                FileOutputStream(target, false).use { output ->
                    while (true) {
                        checkActive()
                        val size = source.read(buffer)
                        if (size < 0) break
                        bytes += size.toLong()
                        // The size limit is checked per chunk, so an oversized stream stops at the
                        // first chunk that crosses it: with sizeBytes 1000, a second 32,768-byte
                        // read fails before any of it is written.
                        require(bytes <= manifest.sizeBytes && bytes <= UpdateManifest.MAX_APK_BYTES) {
                            "update_size"
                        }
                        digest.update(buffer, 0, size)
                        output.write(buffer, 0, size)
                    }
                    // Forces the written bytes to disk before the size and hash checks run.
                    output.fd.sync()
                }
            }
            checkActive()
            require(bytes == manifest.sizeBytes) { "update_size" }
            // Each digest byte becomes two lowercase hex digits, giving 64 characters to compare
            // with the manifest's hash.
            val actual = digest.digest().joinToString("") { "%02x".format(Locale.ROOT, it) }
                .toByteArray(Charsets.US_ASCII)
            val expected = manifest.sha256.toByteArray(Charsets.US_ASCII)
            require(MessageDigest.isEqual(actual, expected)) { "update_hash" }
            target
        } catch (error: Throwable) {
            target.delete()
            throw error
        }
    }
}
