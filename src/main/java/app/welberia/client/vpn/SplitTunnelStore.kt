/*
 * Keeps a set of package names on disk, encoded with the app's own package name, in an AtomicFile
 * under the no-backup directory by default. Every read and write runs on the IO dispatcher under
 * one lock shared by all instances, and writes also run inside SplitTunnelRuntime.gate.save. save
 * first checks that the current file decodes, then writes, syncs and reads back to verify.
 * resetCorrupt overwrites the file with an empty policy only when decoding fails.
 */
package app.welberia.client.vpn

import android.content.Context
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SplitTunnelStore(context: Context, private val backingFile: File) {
    private val app = context.applicationContext

    constructor(context: Context) : this(context, File(context.applicationContext.noBackupFilesDir, "split-tunnel.json"))

    suspend fun load(): Set<String> = withContext(Dispatchers.IO) { synchronized(lock) { read() } }

    suspend fun save(packages: Set<String>): Unit = withContext(Dispatchers.IO) {
        SplitTunnelRuntime.gate.save {
            synchronized(lock) {
                val bytes = SplitTunnelPolicy.encode(packages, app.packageName)
                val file = file
                // Refuses to overwrite a file that cannot be read back.
                read()
                val stream = try { file.startWrite() } catch (_: Exception) { throw SplitTunnelException("split_storage_error") }
                try { stream.write(bytes); stream.fd.sync(); file.finishWrite(stream) } catch (_: Exception) { file.failWrite(stream); throw SplitTunnelException("split_storage_error") }
                // Verifies the written policy by reading it back.
                if (read() != packages) throw SplitTunnelException("split_storage_error")
            }
        }
    }

    suspend fun resetCorrupt(): Unit = withContext(Dispatchers.IO) {
        SplitTunnelRuntime.gate.save {
            synchronized(lock) {
                // A successful read means the file is not corrupt, so reset is refused; only
                // split_invalid_policy lets it continue, and storage errors propagate.
                try { read(); throw SplitTunnelException("split_reset_not_corrupt") }
                catch (error: SplitTunnelException) { if (error.code != "split_invalid_policy") throw error }
                val file = file
                val stream = try { file.startWrite() } catch (_: Exception) { throw SplitTunnelException("split_storage_error") }
                try { stream.write(SplitTunnelPolicy.encode(emptySet(), app.packageName)); stream.fd.sync(); file.finishWrite(stream) } catch (_: Exception) { file.failWrite(stream); throw SplitTunnelException("split_storage_error") }
                // After a reset, a read must yield an empty set.
                if (read().isNotEmpty()) throw SplitTunnelException("split_storage_error")
            }
        }
    }

    /**
     * A fresh wrapper is built on each access, so all state lives on disk.
     */
    private val file: AtomicFile get() = AtomicFile(backingFile)

    private fun read(): Set<String> {
        val file = file
        // AtomicFile may have left a backup or an unfinished new file behind.
        if (!file.baseFile.exists() && !File(file.baseFile.path + ".bak").exists() && !File(file.baseFile.path + ".new").exists()) return emptySet()
        // Reading stops at 65536 bytes: after 16 full 4096-byte reads the 17th pushes the total to
        // 69632, which throws split_invalid_policy.
        return try { val bytes = file.openRead().use { input -> val output = ByteArrayOutputStream(); val buffer = ByteArray(4096); while (true) { val read = input.read(buffer); if (read < 0) break; if (output.size() + read > 65536) throw SplitTunnelException("split_invalid_policy"); output.write(buffer, 0, read) }; output.toByteArray() }; SplitTunnelPolicy.decode(bytes, app.packageName) }
        catch (error: SplitTunnelException) { throw error } catch (_: Exception) { throw SplitTunnelException("split_storage_error") }
    }

    companion object { private val lock = Any() }
}
