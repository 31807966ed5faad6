/*
 * Requires the expected package name, a strictly newer version, the exact manifest version and an
 * identical signer set, throwing IllegalArgumentException with an update_ code otherwise.
 */
package app.welberia.client.update

object UpdatePackagePolicy {
    fun verify(
        expectedPackage: String,
        manifest: UpdateManifest,
        installed: UpdatePackageMetadata,
        candidate: UpdatePackageMetadata
    ) {
        require(
            expectedPackage.isNotBlank() &&
                installed.packageName == expectedPackage &&
                candidate.packageName == expectedPackage
        ) { "update_package" }
        // Equal versions also fail, so reinstalling the current build is refused.
        require(installed.versionCode < manifest.versionCode) { "update_rollback" }
        require(
            candidate.versionCode == manifest.versionCode &&
                candidate.versionName == manifest.versionName
        ) { "update_version" }
        // Sets compare regardless of order; an empty installed set fails even if the candidate's
        // is empty too.
        require(
            installed.signerCertificates.isNotEmpty() &&
                installed.signerCertificates == candidate.signerCertificates
        ) { "update_signer" }
    }
}
