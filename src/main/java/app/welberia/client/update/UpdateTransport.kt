/*
 * Fetches an update manifest and downloads the APK it lists over HTTPS from one configured origin,
 * with size limits and cooperative cancellation. Every request goes through open, which checks the
 * URL against the parsed origin, registers the connection so cancel can disconnect it, and
 * configures a plain GET; release clears that registration and disconnects. request reads a
 * bounded manifest body, while download runs under a shared mutex, enforces cache quotas, streams
 * into a random .part file and renames it to .apk. Both the coroutine job and the cancelled flag
 * are checked between steps.
 */
package app.welberia.client.update

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock

class UpdateTransport(
    private val originValue: String,
    private val admin: Boolean,
    private val opener: UpdateConnectionOpener = UpdateConnectionOpener { url ->
        url.openConnection() as? HttpURLConnection ?: error("update_transport")
    }
) {
    private val audience = if (admin) "admin" else "user"

    // Written under synchronized(this) in open and release but read without the lock in cancel, so
    // it is volatile to make the latest registration visible.
    @Volatile
    private var activeConnection: HttpURLConnection? = null

    // Never reset, so after cancel every later open on this instance throws CancellationException.
    @Volatile
    private var cancelled = false

    // Disconnecting the registered connection makes a blocked connect or read fail, and the flag
    // stops the copy loop and any later open.
    fun cancel() {
        cancelled = true
        activeConnection?.disconnect()
    }

    suspend fun fetchManifest(): UpdateManifest {
        val body = request("/v1/app-updates/${audience}", UpdateManifest.MAX_MANIFEST_BYTES)
        currentCoroutineContext().ensureActive()
        return UpdateManifest.parse(body, admin)
    }

    suspend fun download(context: Context, manifest: UpdateManifest): File = updateDownloadMutex.withLock {
        downloadLocked(context, manifest)
    }

    private suspend fun downloadLocked(context: Context, manifest: UpdateManifest): File {
        // The path must equal exactly what expectedPath derives for this audience and version;
        // anything else is rejected before storage is touched.
        if (manifest.downloadPath != UpdateManifest.expectedPath(admin, manifest.versionName)) {
            throw IllegalArgumentException("update_path")
        }
        val directory = File(context.filesDir, "update-apks")
        // Since && binds tighter than ||, this fails when the directory is missing and cannot be
        // created, or exists but is not a directory.
        if (!directory.exists() && !directory.mkdirs() || !directory.isDirectory) error("update_storage")
        if (Files.isSymbolicLink(directory.toPath())) throw IllegalArgumentException("update_storage")
        UpdateDownloadFiles.cleanupStaleParts(directory)
        UpdateDownloadFiles.cleanupExpiredDownloads(directory, System.currentTimeMillis())
        val apks = UpdateDownloadFiles.ownedApks(directory)
        // Total size of retained APKs, saturating at the cache limit
        val existingBytes = apks.fold(0L) { total, file ->
            if (file.length() > MAX_UPDATE_CACHE_BYTES - total) MAX_UPDATE_CACHE_BYTES else total + file.length()
        }
        // Subtracting from the limit avoids overflowing existing plus new size: with 200,000,000
        // bytes retained and sizeBytes 120,000,000, the limit minus size is 194,572,800, so the
        // download is refused.
        if (apks.size >= MAX_RETAINED_APKS ||
            existingBytes > MAX_UPDATE_CACHE_BYTES - manifest.sizeBytes
        ) throw IllegalArgumentException("update_cache_full")
        // A random name per download keeps temp and final files from colliding with earlier or
        // concurrent ones.
        val name = UUID.randomUUID().toString()
        val temp = File(directory, "welberia-update-$name.part")
        val destination = File(directory, "welberia-update-$name.apk")
        try {
            currentCoroutineContext().ensureActive()
            val connection = open(manifest.downloadPath)
            try {
                if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IllegalArgumentException("update_http")
                val length = connection.getHeaderFieldLong("Content-Length", -1L)
                // A missing Content-Length (-1) is accepted; a declared one must match the
                // manifest size.
                if (length != -1L && length != manifest.sizeBytes) throw IllegalArgumentException("update_size")
                connection.inputStream.use { input ->
                    UpdateArtifactDownload.copy(input, temp, manifest) { checkNotCancelled() }
                }
            } finally {
                release(connection)
            }
            currentCoroutineContext().ensureActive()
            // The .apk name appears only after the whole body is written.
            Files.move(temp.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE)
            currentCoroutineContext().ensureActive()
            return destination
        } catch (t: Throwable) {
            // This also catches cancellation, including cancellation detected after the rename, so
            // no partial or unwanted file is left behind.
            temp.delete()
            destination.delete()
            throw t
        }
    }

    private suspend fun request(path: String, limit: Int): ByteArray {
        val connection = open(path)
        // Until the stream is handed off, any failure releases the connection here; afterwards the
        // finally below does.
        val opened = try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IllegalArgumentException("update_http")
            val declared = connection.getHeaderFieldLong("Content-Length", -1L)
            // Zero or over-limit declared lengths are rejected; the buffer starts at the declared
            // size, e.g. 1200, otherwise 4096, capped at limit.
            if (declared != -1L && declared !in 1L..limit.toLong()) throw IllegalArgumentException("update_manifest_size")
            Pair(
                ByteArrayOutputStream(minOf(limit, if (declared > 0) declared.toInt() else 4096)),
                connection.inputStream
            )
        } catch (t: Throwable) {
            release(connection)
            throw t
        }
        return try {
            opened.second.use { input ->
                val output = opened.first
                val buffer = ByteArray(4096)
                checkActive()
                while (true) {
                    // With limit 32768 and 30000 bytes stored, 2768 remain, so a 4096-byte read
                    // throws; a body of exactly limit bytes passes because the next read returns
                    // -1.
                    val remaining = limit - output.size()
                    val read = input.read(buffer)
                    if (read < 0) {
                        break
                    }
                    if (read > remaining) {
                        throw IllegalArgumentException("update_manifest_size")
                    }
                    output.write(buffer, 0, read)
                    checkActive()
                }
                output.toByteArray()
            }
        } finally {
            release(connection)
        }
    }

    private suspend fun open(path: String): HttpURLConnection {
        checkActive()
        val origin = UpdateOrigin.parse(originValue)
        val url = URL(origin.url(path))
        // A port-less URL counts as 443, so it matches an origin whose port is 443.
        if (url.protocol != "https" || !url.host.equals(origin.host, ignoreCase = true) ||
            (if (url.port == -1) 443 else url.port) != origin.port
        ) {
            throw IllegalArgumentException("update_origin")
        }
        val connection = opener.open(url)
        // Shares the lock with release so registering and clearing cannot interleave.
        synchronized(this) {
            if (cancelled) {
                connection.disconnect()
                throw CancellationException("update cancelled")
            }
            activeConnection = connection
        }
        connection.connectTimeout = 12_000
        connection.readTimeout = 30_000
        // A 3xx response is not followed, so it fails the HTTP_OK check instead of leaving the
        // checked origin.
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        connection.requestMethod = "GET"
        connection.setRequestProperty("Accept", "application/json, application/vnd.android.package-archive")
        // Identity encoding keeps Content-Length equal to the raw bytes compared against the
        // limits.
        connection.setRequestProperty("Accept-Encoding", "identity")
        currentCoroutineContext().ensureActive()
        checkNotCancelled()
        return connection
    }

    private fun release(connection: HttpURLConnection) {
        synchronized(this) {
            // The identity check stops releasing an older connection from clearing a newer one.
            if (activeConnection === connection) {
                activeConnection = null
            }
        }
        connection.disconnect()
    }

    private suspend fun checkActive() {
        currentCoroutineContext().ensureActive()
        checkNotCancelled()
    }

    private fun checkNotCancelled() {
        if (cancelled) throw CancellationException("update cancelled")
    }

    private companion object {
        const val MAX_RETAINED_APKS = 3
        const val MAX_UPDATE_CACHE_BYTES = 314_572_800L
    }
}
