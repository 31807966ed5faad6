/*
 * Carries a release id plus archive and installer bytes, each with a hash string.
 */
package app.welberia.client.service.provision

data class NodePackage(
    val releaseId: String,
    val archive: ByteArray,
    val archiveHash: String,
    val installer: ByteArray,
    val installerHash: String,
)
