/*
 * Reads an installed app and a downloaded APK through PackageManager and reduces each to
 * UpdatePackageMetadata of package name, version code, version name and signer set. inspect
 * returns the pair with the installed app first and the archive second. It throws
 * IllegalStateException with message update_package when the archive can't be parsed. Every
 * platform call branches on SDK level, so flags and metadata must pick the same signature API.
 */
package app.welberia.client.update

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.File

internal object AndroidUpdatePackageInspector : UpdatePackageInspector {
    override fun inspect(context: Context, apk: File): Pair<UpdatePackageMetadata, UpdatePackageMetadata> {
        val pm = context.packageManager
        val current = pm.packageInfo(context.packageName)
        // From API 33, the flags go in a PackageInfoFlags object, while older levels take the
        // plain int.
        val archive = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.getPackageArchiveInfo(apk.absolutePath, PackageManager.PackageInfoFlags.of(flags().toLong()))
        } else {
            @Suppress("DEPRECATION") pm.getPackageArchiveInfo(apk.absolutePath, flags())
        }
        return metadata(current) to (archive?.let { metadata(it) }
            ?: error("update_package"))
    }
    private fun PackageManager.packageInfo(name: String): PackageInfo =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getPackageInfo(
            name, PackageManager.PackageInfoFlags.of(flags().toLong()))
        else @Suppress("DEPRECATION") getPackageInfo(name, flags())
    /**
     * On 28+ this flag fills signingInfo and the older one fills signatures, which is why metadata
     * branches at the same level.
     */
    private fun flags() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
        else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
    private fun metadata(info: PackageInfo): UpdatePackageMetadata {
        // A null signingInfo or signatures array becomes an empty set through orEmpty.
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            info.signingInfo?.apkContentsSigners else @Suppress("DEPRECATION") info.signatures
        return UpdatePackageMetadata(
            info.packageName.orEmpty(),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION")
                info.versionCode.toLong(), info.versionName,
                signatures.orEmpty().map { it.toCharsString() }.toSet())
    }
}
