/*
 * Checks a downloaded APK against its UpdateManifest before wrapping it as a
 * VerifiedUpdateArtifact: exact size, SHA-256 hash, then package metadata through
 * UpdatePackagePolicy. The public verify supplies the app's own package name and an inspector,
 * while verifyDownloaded takes inspection as a function and needs no Context.
 */
package app.welberia.client.update

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import kotlin.Pair
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

object UpdatePackageVerifier {
    suspend fun verify(
        context: Context,
        apk: File,
        manifest: UpdateManifest,
        inspector: UpdatePackageInspector = AndroidUpdatePackageInspector
    ): VerifiedUpdateArtifact = verifyDownloaded(apk, manifest, context.packageName) { file ->
        inspector.inspect(context, file)
    }

    internal suspend fun verifyDownloaded(
        apk: File,
        manifest: UpdateManifest,
        expectedPackage: String,
        inspect: (File) -> Pair<UpdatePackageMetadata, UpdatePackageMetadata>
    ): VerifiedUpdateArtifact {
        // Size is checked first so a truncated or oversized file fails before hashing.
        require(apk.isFile && apk.length() == manifest.sizeBytes) { "update_size" }
        val digest = MessageDigest.getInstance("SHA-256")
        apk.inputStream().use { input ->
            val buffer = ByteArray(32 * 1024)
            while (true) {
                // Cancellation is checked on every 32 KiB chunk, so a cancelled coroutine stops
                // mid-file.
                currentCoroutineContext().ensureActive()
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        // Produces lowercase hex without separators, so manifest.sha256 must match that form byte
        // for byte; an uppercase digest fails.
        val actual = digest.digest().joinToString("") { "%02x".format(Locale.ROOT, it) }
            .toByteArray(Charsets.US_ASCII)
        val expected = manifest.sha256.toByteArray(Charsets.US_ASCII)
        // Constant-time comparison of the hex digests.
        require(MessageDigest.isEqual(actual, expected)) { "update_hash" }
        currentCoroutineContext().ensureActive()
        // Inspection runs only after the hash matched, so metadata is read from the expected
        // bytes.
        val (installed, candidate) = inspect(apk)
        currentCoroutineContext().ensureActive()
        UpdatePackagePolicy.verify(expectedPackage, manifest, installed, candidate)
        return VerifiedUpdateArtifact.create(apk, manifest)
    }
}
