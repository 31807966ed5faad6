/*
 * Abstracts reading package metadata so the installed app can be compared against a downloaded
 * APK.
 */
package app.welberia.client.update

import android.content.Context
import java.io.File
import kotlin.Pair

interface UpdatePackageInspector {
    // Returns the metadata of the installed package and of the candidate APK.
    fun inspect(context: Context, apk: File): Pair<UpdatePackageMetadata, UpdatePackageMetadata>
}
