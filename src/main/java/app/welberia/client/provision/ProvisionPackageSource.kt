/*
 * Supplies the manifest bytes plus the archive and installer streams; manifest alone may also
 * throw ProvisionFailure.
 */
package app.welberia.client.provision

import java.io.IOException
import java.io.InputStream

interface ProvisionPackageSource {
    @Throws(ProvisionFailure::class, IOException::class)
    fun manifest(): ByteArray

    @Throws(IOException::class)
    fun archive(): InputStream

    @Throws(IOException::class)
    fun installer(): InputStream
}
