/*
 * Keeps at most one pending managed-node operation per origin and account, stored as one AES-GCM
 * encrypted file whose key lives in the Android keystore. Every public call switches to the IO
 * dispatcher and takes a mutex shared by all instances on the same canonical path. Inside the lock
 * it reads and decrypts the whole file, works on the decoded row list and, for changes,
 * re-encrypts and rewrites it. Each write is read back, compared and decrypted before it is
 * accepted, and the previous ciphertext is written back if that check fails. Save lets a phase
 * advance by at most one step with its identity fields fixed, and clear removes only an Activated
 * row with a matching operation id.
 */
package app.welberia.client.service.storage

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import app.welberia.client.service.api.validateServiceOrigin
import app.welberia.client.service.provision.ManagedNodePending
import app.welberia.client.service.provision.ManagedNodePhase
import app.welberia.client.service.provision.ManagedNodeStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.security.KeyStore
import java.util.Base64
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * By default the file goes in the no-backup directory, so it stays out of automatic backup; the
 * key alias parameter lets separate stores use separate keystore entries.
 */
class AndroidEncryptedManagedNodeStore(
    context: Context,
    backingFile: File = File(context.applicationContext.noBackupFilesDir, FILE_NAME),
    private val keyAlias: String = KEY_ALIAS,
) : ManagedNodeStore {
    /**
     * Save builds a row's origin and accountId from the pending value itself, so they always equal
     * that value's fields.
     */
    data class Row(val origin: String, val accountId: String, val pending: ManagedNodePending)

    private val atomic = AtomicFile(backingFile)
    /**
     * The mutex is keyed by canonical path, so two instances on the same file also serialize with
     * each other.
     */
    private val mutex = mutexFor(backingFile.canonicalPath)

    override suspend fun load(origin: String, accountId: String): ManagedNodePending? = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Bad input throws invalid_scope or invalid_operation rather than returning null; null
            // means there is no file or no matching row.
            val scope = Scope(normalizeOrigin(origin), identifier(accountId))
            decodeStore(read()).firstOrNull { it.origin == scope.origin && it.accountId == scope.accountId }?.pending
        }
    }

    override suspend fun save(value: ManagedNodePending) = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Validation runs before any read, so a malformed value never reaches disk.
            validate(value)
            val rows = decodeStore(read()).toMutableList()
            val index = rows.indexOfFirst { it.origin == value.origin && it.accountId == value.accountId }
            if (index >= 0) {
                val old = rows[index].pending
                // Moving from Saved to Prepared may set the release and server key for the first time.
                val prepared = old.phase == ManagedNodePhase.Saved &&
                    value.phase == ManagedNodePhase.Prepared &&
                    old.serverPublicKey == null &&
                    value.serverPublicKey != null
                // For an existing row, the new phase ordinal must equal the old one or be exactly
                // one higher; old ordinal 0 to new 2 conflicts, and 1 to 0 conflicts. The release
                // and server key may change only on the Saved-to-Prepared step, when the old key
                // was still null.
                if (old.operationId != value.operationId || old.nodeId != value.nodeId || old.draft != value.draft ||
                    old.fingerprint != value.fingerprint || old.signingKey != value.signingKey ||
                    old.agentToken != value.agentToken || old.headerProtectionKey != value.headerProtectionKey ||
                    (!prepared && old.releaseId != value.releaseId) ||
                    (!prepared && old.serverPublicKey != value.serverPublicKey) ||
                    value.phase.ordinal < old.phase.ordinal || value.phase.ordinal > old.phase.ordinal + 1
                ) throw fail("operation_conflict")
                rows[index] = Row(value.origin, value.accountId, value)
            } else {
                // Capacity is checked first, so a seventeenth account is refused even when its
                // value would be valid.
                if (rows.size >= MAX_ACCOUNTS) throw fail("storage_capacity")
                // A new row must start in Saved with no server key.
                if (value.phase != ManagedNodePhase.Saved || value.serverPublicKey != null) {
                    throw fail("operation_conflict")
                }
                rows += Row(value.origin, value.accountId, value)
            }
            write(rows)
        }
    }

    override suspend fun clear(origin: String, accountId: String, operationId: String) = withContext(Dispatchers.IO) {
        mutex.withLock {
            val origin = normalizeOrigin(origin)
            val account = identifier(accountId)
            val operation = uuid(operationId)
            val rows = decodeStore(read()).toMutableList()
            val index = rows.indexOfFirst { it.origin == origin && it.accountId == account }
            // If there is no row or the operation id differs, clear does nothing and writes
            // nothing.
            if (index >= 0 && rows[index].pending.operationId == operation) {
                // A matching row that has not reached Activated cannot be cleared.
                if (rows[index].pending.phase != ManagedNodePhase.Activated) throw fail("operation_incomplete")
                rows.removeAt(index)
                write(rows)
            }
        }
    }

    private fun read(): ByteArray? {
        // If there is no file but the key exists, the data is treated as lost and reported as
        // corrupt rather than as empty.
        if (!atomic.baseFile.exists() && !backup().exists() && !newFile().exists()) {
            if (hasKey()) throw fail("storage_corrupt")
            return null
        }
        // A leftover .bak or .new sibling is refused as corrupt rather than read.
        if (backup().exists() || newFile().exists()) throw fail("storage_corrupt")
        // Reading never creates a key, so a missing key gives storage_key_missing.
        val key = key(false)
        val ciphertext = readBounded()
        try {
            return ManagedNodeCipher.decrypt(ciphertext, key)
        } catch (error: ManagedNodeStorageException) {
            throw error
        } catch (_: Exception) {
            throw fail("storage_corrupt")
        } finally {
            ciphertext.fill(0)
        }
    }

    private fun write(rows: List<Row>) {
        // The row count and the uniqueness of origin and account pairs are checked again before
        // anything is written.
        if (rows.size > MAX_ACCOUNTS || rows.map { it.origin to it.accountId }.toSet().size != rows.size) {
            throw fail("storage_corrupt")
        }
        val hadFile = atomic.baseFile.exists() || backup().exists() || newFile().exists()
        // A key is created only when no file exists yet; otherwise the existing key must be
        // present.
        val key = key(!hadFile)
        // The old ciphertext is kept so restore can put it back.
        val previous = if (hadFile) readBounded() else null
        val clear = ManagedNodeCodec.encode(rows)
        // The plaintext is zeroed even if encryption throws.
        val ciphertext = try { ManagedNodeCipher.encrypt(clear, key) } finally { clear.fill(0) }
        var stream: FileOutputStream? = null
        var replaced = false
        try {
            stream = atomic.startWrite()
            stream.write(ciphertext)
            stream.flush()
            // The sync forces the bytes to disk before finishWrite makes them current.
            stream.fd.sync()
            // This flag is set before finishWrite, so a failure inside finishWrite still triggers
            // a restore.
            replaced = true
            atomic.finishWrite(stream)
            stream = null
            // Verify the written file reads back and decrypts before keeping it.
            val readback = readBounded()
            try {
                if (!readback.contentEquals(ciphertext) || backup().exists() || newFile().exists()) {
                    throw fail("storage_write_failed")
                }
                val plain = ManagedNodeCipher.decrypt(readback, key)
                try { ManagedNodeCodec.decode(plain) } finally { plain.fill(0) }
            } finally { readback.fill(0) }
        } catch (error: Exception) {
            // The stream is non-null only if the failure came before finishWrite returned, and
            // failWrite then discards the partial output.
            stream?.let { runCatching { atomic.failWrite(it) } }
            // Restore runs only when the base file may already have been replaced.
            if (replaced) restore(previous)
            // A key made for this first write goes with it, so the empty store stays usable.
            if (!hadFile) deleteKey()
            throw if (error is ManagedNodeStorageException) error else fail("storage_write_failed")
        } finally {
            previous?.fill(0)
            ciphertext.fill(0)
        }
    }

    /**
     * A null previous means there was no file before, so restore deletes the file to return to the
     * empty state. Otherwise it rewrites the old bytes and requires an exact readback; any failure
     * ends as storage_unavailable, and storage exceptions keep their code.
     */
    private fun restore(previous: ByteArray?) {
        try {
            if (previous == null) {
                atomic.delete()
                if (atomic.baseFile.exists() || backup().exists() || newFile().exists()) {
                    throw fail("storage_unavailable")
                }
                return
            }
            var stream: FileOutputStream? = null
            try {
                stream = atomic.startWrite()
                stream.write(previous)
                stream.flush()
                stream.fd.sync()
                atomic.finishWrite(stream)
                stream = null
                val readback = readBounded()
                try {
                    if (!readback.contentEquals(previous) || backup().exists() || newFile().exists()) {
                        throw fail("storage_unavailable")
                    }
                } finally {
                    readback.fill(0)
                }
            } catch (error: Exception) {
                stream?.let { runCatching { atomic.failWrite(it) } }
                throw fail("storage_unavailable")
            }
        } catch (error: Exception) {
            throw if (error is ManagedNodeStorageException) error else fail("storage_unavailable")
        }
    }

    /**
     * The file is read in 2048-byte chunks and fails as soon as the total would pass MAX_CIPHER.
     * With 65536 bytes buffered, a final read of 64 bytes reaches 65600 and is accepted, while 65
     * bytes would fail, so an oversized file is never fully buffered.
     */
    private fun readBounded(): ByteArray = try {
        atomic.openRead().use { input ->
            val out = ByteArrayOutputStream()
            val chunk = ByteArray(2048)
            while (true) {
                val count = input.read(chunk)
                if (count < 0) break
                if (out.size() + count > MAX_CIPHER) throw fail("storage_corrupt")
                out.write(chunk, 0, count)
            }
            out.toByteArray()
        }
    } catch (error: ManagedNodeStorageException) {
        throw error
    } catch (_: Exception) {
        throw fail("storage_unavailable")
    }

    private fun backup(): File = File(atomic.baseFile.path + ".bak")

    private fun newFile(): File = File(atomic.baseFile.path + ".new")

    /**
     * Any keystore error becomes storage_unavailable.
     */
    private fun hasKey(): Boolean = try {
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias(keyAlias)
    } catch (_: Exception) {
        throw fail("storage_unavailable")
    }

    private fun deleteKey() {
        runCatching { KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry(keyAlias) }
    }

    /**
     * The key is AES-256 in GCM mode without padding and with randomized encryption required, so
     * every encryption must use a fresh IV. When create is false, a missing key throws
     * storage_key_missing.
     */
    private fun key(create: Boolean): SecretKey = try {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(keyAlias, null) as? SecretKey) ?: run {
            if (!create) throw fail("storage_key_missing")
            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            generator.init(
                KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .setRandomizedEncryptionRequired(true)
                    .build(),
            )
            generator.generateKey()
        }
    } catch (error: ManagedNodeStorageException) {
        throw error
    } catch (_: Exception) {
        throw fail("storage_unavailable")
    }

    /**
     * The decrypted bytes are zeroed after decoding, even if decoding throws.
     */
    private fun decodeStore(bytes: ByteArray?): List<Row> {
        if (bytes == null) return emptyList()
        return try { ManagedNodeCodec.decode(bytes) } finally { bytes.fill(0) }
    }

    private fun validate(value: ManagedNodePending) {
        // Each identifier must already be in canonical form, because normalizing must return the
        // same string; an origin that validateServiceOrigin would rewrite is rejected.
        if (normalizeOrigin(value.origin) != value.origin || identifier(value.accountId) != value.accountId ||
            uuid(value.operationId) != value.operationId || uuid(value.nodeId) != value.nodeId
        ) throw fail("invalid_operation")
        try { value.draft.validate() } catch (_: Exception) { throw fail("invalid_operation") }
        // Keys must be 64 lowercase hex characters and not all zeros.
        if (!canonicalSha256Fingerprint(value.fingerprint) || !HEX64.matches(value.signingKey) ||
            !HEX64.matches(value.headerProtectionKey) || value.signingKey.all { it == '0' } ||
            value.headerProtectionKey.all { it == '0' } || !canonicalAgentToken(value.agentToken) ||
            !RELEASE.matches(value.releaseId) ||
            (value.serverPublicKey != null && (!HEX64.matches(value.serverPublicKey) || value.serverPublicKey.all { it == '0' }))
        ) throw fail("invalid_operation")
        // The server key must be absent exactly when the phase is Saved.
        if ((value.phase == ManagedNodePhase.Saved) != (value.serverPublicKey == null)) throw fail("invalid_operation")
    }

    private data class Scope(val origin: String, val accountId: String)

    companion object {
        private const val FILE_NAME = "managed-node-store.bin"
        private const val KEY_ALIAS = "app.welberia.client.managed-node.v1"
        private const val MAX_ACCOUNTS = 16
        private const val MAX_CLEAR = 64 * 1024
        private const val MAX_CIPHER = 65600
        private val HEX64 = Regex("[0-9a-f]{64}")
        private val TOKEN = Regex("[A-Za-z0-9_-]{43}")
        private val RELEASE = Regex("[0-9a-f]{64}")
        private val ID = Regex("[A-Za-z0-9_-]{1,128}")
        private val UUID = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}")
        private val FINGERPRINT = Regex("SHA256:[A-Za-z0-9+/]{20,64}={0,2}")
        /**
         * Entries are never removed, so every instance on a path gets the same Mutex.
         */
        private val locks = mutableMapOf<String, Mutex>()
        @Volatile private var instance: AndroidEncryptedManagedNodeStore? = null

        /**
         * This is synchronized because the plain map is shared across threads.
         */
        @Synchronized private fun mutexFor(path: String): Mutex = locks.getOrPut(path) { Mutex() }

        /**
         * This is a double-checked singleton built from the application context; the context
         * passed on later calls is ignored.
         */
        fun get(context: Context): AndroidEncryptedManagedNodeStore =
            instance ?: synchronized(this) {
                instance ?: AndroidEncryptedManagedNodeStore(context.applicationContext).also { instance = it }
            }

        /**
         * Any exception from validateServiceOrigin becomes invalid_scope.
         */
        private fun normalizeOrigin(value: String): String = try { validateServiceOrigin(value) } catch (_: Exception) { throw fail("invalid_scope") }
        private fun identifier(value: String): String {
            if (!ID.matches(value)) throw fail("invalid_operation")
            return value
        }
        private fun uuid(value: String): String {
            if (!UUID.matches(value)) throw fail("invalid_operation")
            return value
        }
        /**
         * 43 URL-safe characters hold 258 bits, and they must decode to 32 bytes. Re-encoding
         * without padding must give back the same string, which rejects variants whose 2 spare
         * bits are nonzero.
         */
        private fun canonicalAgentToken(value: String): Boolean {
            if (!TOKEN.matches(value)) return false
            val raw = try { Base64.getUrlDecoder().decode(value) } catch (_: Exception) { return false }
            return try { raw.size == 32 && Base64.getUrlEncoder().withoutPadding().encodeToString(raw) == value } finally { raw.fill(0) }
        }
        /**
         * This uses the same round-trip rule with the standard alphabet after the SHA256: prefix:
         * exactly 43 characters with no padding, decoding to 32 bytes.
         */
        private fun canonicalSha256Fingerprint(value: String): Boolean {
            if (!value.startsWith("SHA256:")) return false
            val encoded = value.removePrefix("SHA256:")
            if (!Regex("[A-Za-z0-9+/]{43}").matches(encoded)) return false
            val raw = try { Base64.getDecoder().decode(encoded) } catch (_: Exception) { return false }
            return try { raw.size == 32 && Base64.getEncoder().withoutPadding().encodeToString(raw) == encoded } finally { raw.fill(0) }
        }
        private fun fail(code: String): ManagedNodeStorageException = ManagedNodeStorageException(code)
    }
}
