/*
 * Finds update files in a directory by exact name, skipping anything that is not a regular file or
 * is a symbolic link. It deletes leftover .part files unconditionally and finished .apk files once
 * they are older than the retention period.
 */
package app.welberia.client.update

import java.io.File
import java.nio.file.Files

internal object UpdateDownloadFiles {
    /**
     * 24 × 60 × 60 × 1,000 = 86,400,000 ms, one day.
     */
    const val RETENTION_MILLIS = 24L * 60 * 60 * 1_000L

    fun cleanupStaleParts(dir: File) {
        dir.listFiles().orEmpty()
            .filter {
                it.name.matches(Regex("welberia-update-[0-9a-fA-F-]{36}\\.part")) &&
                    it.isFile &&
                    !Files.isSymbolicLink(it.toPath())
            }
            .forEach {
                // A file that has already vanished counts as cleaned up. One that survives
                // deletion throws, and the remaining files are not processed.
                check(it.delete() || !it.exists()) { "update_storage_cleanup" }
            }
    }

    fun cleanupExpiredDownloads(dir: File, now: Long) {
        val threshold = now - RETENTION_MILLIS
        // A file exactly at the threshold is kept. Failed deletions are ignored here.
        ownedApks(dir).filter { it.lastModified() < threshold }.forEach(File::delete)
    }

    fun ownedApks(dir: File): List<File> = dir.listFiles().orEmpty()
        .filter {
            it.name.matches(Regex("welberia-update-[0-9a-fA-F-]{36}\\.apk")) &&
                it.isFile &&
                !Files.isSymbolicLink(it.toPath())
        }
}
