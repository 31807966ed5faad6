/*
 * Loads the managed-node package bundled in the app's assets and accepts it only if it matches
 * constants pinned in this class. load reads the release descriptor and checks its exact key set,
 * its format and platform, the pinned release, and the archive hash and size. It then checks the
 * nested installer entry, reads both files with size caps, and checks their lengths and SHA-256
 * against the same pins. Every rejection ends as PACKAGE_INVALID, and the returned package carries
 * the pinned hashes.
 */
package app.welberia.client.service.provision

import android.content.Context
import app.welberia.client.model.StrictJson
import app.welberia.client.provision.ProvisionError
import app.welberia.client.provision.ProvisionFailure
import java.io.ByteArrayOutputStream
import java.io.InputStream

internal class AndroidNodePackage(private val context: Context) : NodePackageSource {
    // Any failure other than ProvisionFailure is reported as an invalid package.
    override fun load(): NodePackage {
        try {
            val descriptor = context.assets.open("managed-node/release.json").use { readBounded(it, 4096) }
            val metadata = StrictJson.parse(descriptor.toString(Charsets.UTF_8), 4096)
            // The descriptor must have exactly these seven keys, so an extra or missing key
            // rejects it; archive_bytes must read as a long equal to PIN_ARCHIVE_SIZE.
            if (metadata.keySet() != setOf(
                    "archive_bytes",
                    "archive_file",
                    "archive_sha256",
                    "expected_release",
                    "format",
                    "installer",
                    "platform",
                ) ||
                metadata.stringValue("format") != "welberia-managed-node-v1" ||
                metadata.stringValue("platform") != "linux-amd64" ||
                metadata.stringValue("expected_release") != PIN_RELEASE ||
                metadata.stringValue("archive_sha256") != PIN_ARCHIVE ||
                metadata.longValue("archive_bytes") != PIN_ARCHIVE_SIZE.toLong()
            ) {
                badPackage()
            }
            val installerDescriptor = metadata.get("installer")
            // The installer entry must be a JSON object with exactly file, sha256 and size, naming
            // install-managed-node.py with the pinned hash and size.
            if (installerDescriptor == null || !installerDescriptor.isJsonObject ||
                installerDescriptor.asJsonObject.keySet() != setOf("file", "sha256", "size") ||
                installerDescriptor.asJsonObject.stringValue("file") != "install-managed-node.py" ||
                installerDescriptor.asJsonObject.stringValue("sha256") != PIN_INSTALLER ||
                installerDescriptor.asJsonObject.longValue("size") != PIN_INSTALLER_SIZE.toLong()
            ) {
                badPackage()
            }
            val archive = context.assets.open("managed-node/package.tar").use { readBounded(it, MAX_ARCHIVE) }
            val installer = context.assets.open("managed-node/install-managed-node.py")
                .use { readBounded(it, 256 * 1024) }
            // The bytes are checked again against the pins, so a descriptor that passes while the
            // files differ is still rejected.
            if (archive.size != PIN_ARCHIVE_SIZE || managedNodeSha256(archive) != PIN_ARCHIVE ||
                installer.size != PIN_INSTALLER_SIZE || managedNodeSha256(installer) != PIN_INSTALLER
            ) {
                badPackage()
            }
            return NodePackage(PIN_RELEASE, archive, PIN_ARCHIVE, installer, PIN_INSTALLER)
        } catch (failure: ProvisionFailure) {
            throw failure
        } catch (e: Exception) {
            badPackage()
        }
    }

    private fun badPackage(): Nothing = throw ProvisionFailure(ProvisionError.PACKAGE_INVALID)

    /**
     * Reads to the end of the stream and throws PACKAGE_INVALID on the read that would push the
     * total past max. With max 4096, a file of exactly 4096 bytes is accepted and one of 5000
     * bytes fails; an empty stream yields an empty array.
     */
    private fun readBounded(input: InputStream, max: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            if (output.size() + read > max) {
                throw ProvisionFailure(ProvisionError.PACKAGE_INVALID)
            }
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    companion object {
        private const val MAX_ARCHIVE = 16 * 1024 * 1024
        private const val PIN_RELEASE = "ff06d34961325fe9fc6e811e389ea1599b473ed8b68647510f82a0a58f081c5e"
        private const val PIN_ARCHIVE = "c0d9bd5cc956a6d7bf269c37611894932c45aca876a67036a3b517738ae4431c"
        private const val PIN_ARCHIVE_SIZE = 10240
        private const val PIN_INSTALLER = "b3eb9010baf64474e498498de646cd3e32a95c9e23157d36dc81d8e68bd1fb51"
        private const val PIN_INSTALLER_SIZE = 9573
    }
}
