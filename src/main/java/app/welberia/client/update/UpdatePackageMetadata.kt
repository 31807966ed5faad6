/*
 * Package identity, version and signer set compared during update verification.
 */
package app.welberia.client.update

data class UpdatePackageMetadata(
    val packageName: String,
    val versionCode: Long,
    val versionName: String?,
    val signerCertificates: Set<String>
)
