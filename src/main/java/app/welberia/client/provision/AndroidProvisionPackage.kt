/*
 * Serves the provisioning manifest, installer script and package archive from the app's bundled
 * assets under server/.
 */
package app.welberia.client.provision

import android.content.Context

import java.io.InputStream

class AndroidProvisionPackage(private val context: Context) : ProvisionPackageSource {
    override fun manifest(): ByteArray = context.assets.open("server/manifest.json").use { it.readBytesLimited(4096) }

    /**
     * Returned streams stay open until the caller closes them.
     */
    override fun installer(): InputStream = context.assets.open("server/install-welberia.py")

    override fun archive(): InputStream = context.assets.open("server/package.tar")
}
