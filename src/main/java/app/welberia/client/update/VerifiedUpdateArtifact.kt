/*
 * Pairs a file with its manifest; the private constructor leaves the module-internal create as the
 * only way to build one from outside the class.
 */
package app.welberia.client.update

import java.io.File

class VerifiedUpdateArtifact private constructor(
    val file: File,
    val manifest: UpdateManifest,
) {
    companion object {
        internal fun create(file: File, manifest: UpdateManifest): VerifiedUpdateArtifact {
            return VerifiedUpdateArtifact(file, manifest)
        }
    }
}
