/*
 * Keeps one service session in a single file under no-backup app storage, encrypted with an
 * AES-256 key held in the Android Keystore. load, save and clear each run on the IO dispatcher
 * under a mutex shared per canonical file path. They read the current ciphertext and turn a
 * strict, versioned JSON record into bytes or back. Every write goes through commitAndVerify,
 * which reads the file back, compares it and decrypts it. On failure it restores the previous
 * ciphertext, or deletes the file if there was none. Errors surface as
 * ServiceSessionStorageException carrying short codes.
 */
package app.welberia.client.service.storage

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import app.welberia.client.model.StrictJson
import app.welberia.client.service.api.ServiceAccount
import app.welberia.client.service.api.ServiceException
import app.welberia.client.service.api.ServiceSession
import app.welberia.client.service.api.validateServiceOrigin
import com.google.gson.GsonBuilder
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.time.Instant
import java.util.Base64
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import java.security.KeyStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Persists the service session, encrypted, only under no-backup app storage. */
class AndroidEncryptedServiceSessionStore private constructor(context: Context) : ServiceSessionStore {
    /**
     * Holding the application context keeps the singleton from retaining whatever Context the
     * caller passed.
     */
    private val appContext = context.applicationContext
    /**
     * Each access builds a fresh AtomicFile, so every method reads it once into a local and passes
     * that same instance through the whole operation.
     */
    private val atomicFile: AtomicFile
        get() = AtomicFile(File(appContext.noBackupFilesDir, FILE_NAME))
    /**
     * The lock is keyed by canonical path in the companion map, so any instance pointing at the
     * same file serializes on one mutex.
     */
    private val mutex = mutexFor(File(appContext.noBackupFilesDir, FILE_NAME).canonicalPath)

    /**
     * Returns null when no base, .bak or .new file exists, or when the stored record is a cleared
     * marker. The key is fetched with create = false, so a file whose key is gone fails with
     * storage_key_missing instead of minting a key that cannot decrypt it.
     */
    override suspend fun load(origin: String): ServiceSession? = withContext(Dispatchers.IO) {
        mutex.withLock {
            val validOrigin = validateServiceOrigin(origin)
            val file = atomicFile
            if (!hasStoredFile(file)) return@withContext null
            val key = key(create = false)
            val ciphertext = readBounded(file)
            try {
                val cleartext = ServiceSessionCipher.decrypt(ciphertext, key)
                try {
                    val record = decode(cleartext)
                    when (record.kind) {
                        KIND_CLEARED -> null
                        KIND_SESSION -> {
                            // An origin mismatch is raised as ServiceException rather than a
                            // storage error, so callers can tell a foreign session from a damaged
                            // file.
                            if (record.origin != validOrigin) throw ServiceException("service_origin_mismatch")
                            record.session
                        }
                        else -> throw failure("storage_corrupt")
                    }
                } finally {
                    // Both buffers are zeroed in finally blocks, so the cleartext and ciphertext
                    // are wiped even when decoding throws.
                    cleartext.fill(0)
                }
            } finally {
                ciphertext.fill(0)
            }
        }
    }

    /**
     * Validation runs before any file access, so a bad origin or session fails without touching
     * storage. A new key is generated only when no file exists. With a file present but no key,
     * this fails with storage_key_missing instead of overwriting data.
     */
    override suspend fun save(origin: String, session: ServiceSession) = withContext(Dispatchers.IO) {
        mutex.withLock {
            val validOrigin = validateServiceOrigin(origin)
            validateSession(session)
            val file = atomicFile
            val hadFile = hasStoredFile(file)
            val key = key(create = !hadFile)
            // The old ciphertext is kept so commitAndVerify can put it back if the new write
            // cannot be confirmed.
            val previous = if (hadFile) readBounded(file) else null
            val cleartext = encodeSession(validOrigin, session)
            try {
                val ciphertext = ServiceSessionCipher.encrypt(cleartext, key)
                commitAndVerify(file, ciphertext, key, previous)
            } finally {
                cleartext.fill(0)
                previous?.fill(0)
            }
        }
    }

    /**
     * With nothing stored this is a no-op. Otherwise it encrypts a cleared marker under the
     * existing key instead of deleting the file, and load maps that marker to null.
     */
    override suspend fun clear() = withContext(Dispatchers.IO) {
        mutex.withLock {
            val file = atomicFile
            if (!hasStoredFile(file)) return@withContext
            val key = key(create = false)
            val previous = readBounded(file)
            // Holds exactly the two fields in CLEARED_FIELDS, which is what decode demands for
            // this kind.
            val cleartext = "{\"version\":$VERSION,\"kind\":\"$KIND_CLEARED\"}".toByteArray(Charsets.UTF_8)
            try {
                val ciphertext = ServiceSessionCipher.encrypt(cleartext, key)
                commitAndVerify(file, ciphertext, key, previous)
            } finally {
                cleartext.fill(0)
                previous.fill(0)
            }
        }
    }

    /**
     * Writes through AtomicFile, syncs to disk, then reads the result back and requires identical
     * bytes with no leftover .new or .bak file. It also requires that the bytes decrypt and
     * decode. The encrypted array is consumed: it is zeroed on every exit path.
     */
    private fun commitAndVerify(atomicFile: AtomicFile, encrypted: ByteArray, key: SecretKey, previous: ByteArray?) {
        var output: FileOutputStream? = null
        var wrote = false
        try {
            output = atomicFile.startWrite()
            output.write(encrypted)
            output.flush()
            output.fd.sync()
            // Set before finishWrite because that call may already have replaced the file when it
            // throws. From here on, any failure must restore the previous state.
            wrote = true
            atomicFile.finishWrite(output)
            // Clearing the reference keeps the catch blocks from calling failWrite on a stream
            // that finishWrite already closed.
            output = null
            val readBack = readBounded(atomicFile)
            try {
                if (!readBack.contentEquals(encrypted) ||
                    hasNewFile(atomicFile) ||
                    hasBackupFile(atomicFile)
                ) throw failure("storage_write_failed")
                // A byte match alone does not prove the key still decrypts the file, so the record
                // is fully decrypted and decoded as a final check.
                val clear = ServiceSessionCipher.decrypt(readBack, key)
                try {
                    decode(clear)
                } finally {
                    clear.fill(0)
                }
            } finally {
                readBack.fill(0)
            }
        } catch (error: ServiceSessionStorageException) {
            output?.let { runCatching { atomicFile.failWrite(it) } }
            // Once the write may have reached the file, put the previous state back.
            if (wrote) restorePrevious(atomicFile, previous)
            throw error
        } catch (_: Exception) {
            output?.let { runCatching { atomicFile.failWrite(it) } }
            if (wrote) restorePrevious(atomicFile, previous)
            throw failure("storage_write_failed")
        } catch (error: Throwable) {
            output?.let { runCatching { atomicFile.failWrite(it) } }
            throw error
        } finally {
            encrypted.fill(0)
        }
    }

    /**
     * With no previous ciphertext the file did not exist before, so rollback means deleting it. It
     * then requires that none of the base, .bak or .new files remain.
     */
    private fun restorePrevious(atomicFile: AtomicFile, previous: ByteArray?) {
        if (previous == null) {
            try {
                atomicFile.delete()
                if (hasStoredFile(atomicFile)) throw failure("storage_unavailable")
                return
            } catch (error: ServiceSessionStorageException) {
                throw error
            } catch (_: Exception) {
                throw failure("storage_unavailable")
            }
        }
        var output: FileOutputStream? = null
        var finished = false
        try {
            output = atomicFile.startWrite()
            output.write(previous)
            output.flush()
            output.fd.sync()
            atomicFile.finishWrite(output)
            // Here finished is set only after finishWrite returns, so failWrite is attempted only
            // while the stream is still open.
            finished = true
            val readBack = readBounded(atomicFile)
            try {
                if (!readBack.contentEquals(previous) ||
                    hasNewFile(atomicFile)
                ) throw failure("storage_unavailable")
            } finally {
                readBack.fill(0)
            }
        } catch (error: Throwable) {
            try {
                if (!finished) output?.let(atomicFile::failWrite)
                throw error
            } catch (storageError: ServiceSessionStorageException) {
                throw storageError
            } catch (_: Exception) {
                throw failure("storage_unavailable")
            }
        }
    }

    /**
     * Reads in 2,048-byte chunks and stops as soon as the total would exceed MAX_CIPHERTEXT_BYTES
     * (8,256). For example, 8,192 bytes already read plus another 2,048 gives 10,240, which fails
     * as storage_corrupt. Other I/O failures become storage_unavailable.
     */
    private fun readBounded(atomicFile: AtomicFile): ByteArray {
        return try {
            atomicFile.openRead().use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(2_048)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    if (output.size() + read > MAX_CIPHERTEXT_BYTES) throw failure("storage_corrupt")
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
        } catch (error: ServiceSessionStorageException) {
            throw error
        } catch (_: Exception) {
            throw failure("storage_unavailable")
        }
    }

    /**
     * AtomicFile's .bak and .new side files count as stored data, so an interrupted write is still
     * treated as an existing session rather than an empty store.
     */
    private fun hasStoredFile(atomicFile: AtomicFile): Boolean =
        atomicFile.baseFile.exists() || hasBackupFile(atomicFile) || hasNewFile(atomicFile)

    private fun hasBackupFile(atomicFile: AtomicFile): Boolean {
        return File(atomicFile.baseFile.path + ".bak").exists()
    }

    private fun hasNewFile(atomicFile: AtomicFile): Boolean = File(atomicFile.baseFile.path + ".new").exists()

    /**
     * An entry under the alias that is not a SecretKey gives storage_unavailable. A missing key
     * with create = false gives storage_key_missing. Otherwise a 256-bit AES key is generated,
     * limited to GCM without padding and required to use randomized encryption.
     */
    private fun key(create: Boolean): SecretKey {
        return try {
            val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            val existing = store.getKey(KEY_ALIAS, null)
            if (existing is SecretKey) return existing
            if (existing != null) throw failure("storage_unavailable")
            if (!create) throw failure("storage_key_missing")
            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            generator.init(
                KeyGenParameterSpec.Builder(
                    KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .setRandomizedEncryptionRequired(true)
                    .build(),
            )
            generator.generateKey()
        } catch (error: ServiceSessionStorageException) {
            throw error
        } catch (_: Exception) {
            throw failure("storage_unavailable")
        }
    }

    /**
     * For the cleared kind, origin and session are both null.
     */
    private data class Record(
        val kind: String,
        val origin: String?,
        val session: ServiceSession?,
    )

    /**
     * Checks the size before building a String and demands version 1 and an exact field set at
     * each level. The session is rebuilt and then held to the same rules save enforces. Any
     * non-storage exception, such as a failed Instant.parse, becomes storage_corrupt.
     */
    private fun decode(bytes: ByteArray): Record {
        return try {
            if (bytes.size > MAX_CLEAR_BYTES) throw failure("storage_corrupt")
            val json = StrictJson.parse(String(bytes, Charsets.UTF_8), MAX_CLEAR_BYTES)
            val kind = json.string("kind")
            if (json.integer("version") != VERSION) throw failure("storage_corrupt")
            when (kind) {
                KIND_CLEARED -> {
                    json.exactFields(CLEARED_FIELDS)
                    Record(kind, null, null)
                }
                KIND_SESSION -> {
                    json.exactFields(SESSION_FIELDS)
                    val origin = validateServiceOrigin(json.string("origin"))
                    val accountJson = json.objectValue("account")
                    accountJson.exactFields(ACCOUNT_FIELDS)
                    val session = ServiceSession(
                        token = json.string("token"),
                        expiresAt = Instant.parse(json.string("expiresAt")),
                        account = ServiceAccount(
                            id = accountJson.string("id"),
                            email = accountJson.string("email"),
                            admin = accountJson.booleanValue("admin"),
                            status = accountJson.string("status"),
                            deviceLimit = accountJson.integer("deviceLimit"),
                            expiresAt = accountJson.nullableString("expiresAt")?.let(Instant::parse),
                        ),
                    )
                    // validateSession reports invalid_session, which a stored record turns into
                    // storage_corrupt.
                    try {
                        validateSession(session)
                    } catch (_: ServiceSessionStorageException) {
                        throw failure("storage_corrupt")
                    }
                    Record(kind, origin, session)
                }
                else -> throw failure("storage_corrupt")
            }
        } catch (error: ServiceSessionStorageException) {
            throw error
        } catch (_: Exception) {
            throw failure("storage_corrupt")
        }
    }

    /**
     * Set equality means both missing and extra keys reject the record.
     */
    private fun JsonObject.exactFields(expected: Set<String>) {
        if (keySet() != expected) throw failure("storage_corrupt")
    }

    /**
     * Numbers and booleans are rejected here, even though Gson's asString would convert them to
     * text.
     */
    private fun JsonObject.string(field: String): String {
        val element = get(field)
        if (element == null || !element.isJsonPrimitive || !element.asJsonPrimitive.isString) {
            throw failure("storage_corrupt")
        }
        return element.asString
    }

    /**
     * The key must be present, but an explicit JSON null is allowed. This matches encodeSession,
     * which writes JsonNull for a missing account expiry.
     */
    private fun JsonObject.nullableString(field: String): String? {
        val element = get(field) ?: throw failure("storage_corrupt")
        if (element.isJsonNull) return null
        if (!element.isJsonPrimitive || !element.asJsonPrimitive.isString) {
            throw failure("storage_corrupt")
        }
        return element.asString
    }

    /**
     * The printed form must be 0 or up to nine digits without a leading zero. So 5 passes, while
     * -1, 1.0, 1e3 and 007 fail, and the largest value, 999999999, cannot overflow asInt.
     */
    private fun JsonObject.integer(field: String): Int {
        val element = get(field)
        if (element == null || !element.isJsonPrimitive || !element.asJsonPrimitive.isNumber) {
            throw failure("storage_corrupt")
        }
        val raw = element.toString()
        if (!raw.matches(Regex("0|[1-9][0-9]{0,8}"))) throw failure("storage_corrupt")
        return try {
            element.asInt
        } catch (_: Exception) {
            throw failure("storage_corrupt")
        }
    }

    private fun JsonObject.booleanValue(field: String): Boolean {
        val element = get(field)
        if (element == null || !element.isJsonPrimitive || !element.asJsonPrimitive.isBoolean) {
            throw failure("storage_corrupt")
        }
        return element.asBoolean
    }

    private fun JsonObject.objectValue(field: String): JsonObject {
        val element = get(field)
        if (element == null || !element.isJsonObject) throw failure("storage_corrupt")
        return element.asJsonObject
    }

    /**
     * serializeNulls is needed because without it a null account expiresAt would be dropped.
     * nullableString and exactFields would then reject the file on the next load. Instants are
     * written with toString, which Instant.parse reads back.
     */
    private fun encodeSession(origin: String, session: ServiceSession): ByteArray {
        return try {
            val account = JsonObject().apply {
                addProperty("id", session.account.id)
                addProperty("email", session.account.email)
                addProperty("admin", session.account.admin)
                addProperty("status", session.account.status)
                addProperty("deviceLimit", session.account.deviceLimit)
                add("expiresAt", session.account.expiresAt?.let { JsonPrimitive(it.toString()) } ?: JsonNull.INSTANCE)
            }
            val root = JsonObject().apply {
                addProperty("version", VERSION)
                addProperty("kind", KIND_SESSION)
                addProperty("origin", origin)
                addProperty("token", session.token)
                addProperty("expiresAt", session.expiresAt.toString())
                add("account", account)
            }
            GsonBuilder().serializeNulls().create().toJson(root).toByteArray(Charsets.UTF_8)
        } catch (_: Exception) {
            throw failure("invalid_session")
        }
    }

    /**
     * A token must be 43 URL-safe Base64 characters that decode to exactly 32 bytes. Re-encoding
     * without padding must give back the same string. 32 bytes are 256 bits, and 43 characters
     * carry 258, so the round trip rejects a final character whose two spare bits are not zero.
     */
    private fun validateSession(session: ServiceSession) {
        val token = session.token
        if (token.length != 43 || !TOKEN_REGEX.matches(token)) throw failure("invalid_session")
        val tokenBytes = try {
            Base64.getUrlDecoder().decode(token)
        } catch (_: Exception) {
            throw failure("invalid_session")
        }
        try {
            if (tokenBytes.size != 32 || Base64.getUrlEncoder().withoutPadding().encodeToString(tokenBytes) != token) {
                throw failure("invalid_session")
            }
        } finally {
            tokenBytes.fill(0)
        }
        val account = session.account
        if (account.id.length !in 1..128 || account.id.any { it.code < 0x20 || it.code == 0x7f } ||
            account.email.length !in 3..254 || !account.email.matches(EMAIL_REGEX) ||
            account.status !in ALLOWED_STATUSES || account.deviceLimit !in 0..5 ||
            session.expiresAt.epochSecond <= 0
        ) throw failure("invalid_session")
    }

    companion object {
        /**
         * decode accepts only this exact version, so changing it makes existing files read as
         * storage_corrupt.
         */
        private const val VERSION = 1
        private const val FILE_NAME = "service-session.bin"
        /**
         * Renaming the alias leaves existing files without a key, and load then fails with
         * storage_key_missing.
         */
        private const val KEY_ALIAS = "app.welberia.client.service.session.v1"
        private const val MAX_CLEAR_BYTES = 8_192
        /**
         * Leaves 64 bytes above the cleartext cap for whatever ServiceSessionCipher adds when it
         * encrypts.
         */
        private const val MAX_CIPHERTEXT_BYTES = MAX_CLEAR_BYTES + 64
        private const val KIND_SESSION = "session"
        private const val KIND_CLEARED = "cleared"
        private val CLEARED_FIELDS = setOf("version", "kind")
        private val SESSION_FIELDS = setOf("version", "kind", "origin", "token", "expiresAt", "account")
        private val ACCOUNT_FIELDS = setOf("id", "email", "admin", "status", "deviceLimit", "expiresAt")
        private val TOKEN_REGEX = Regex("[A-Za-z0-9_-]{43}")
        private val EMAIL_REGEX = Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")
        private val ALLOWED_STATUSES = setOf("pending", "approved", "rejected", "revoked")
        private val mutexes = mutableMapOf<String, Mutex>()
        @Volatile private var instance: AndroidEncryptedServiceSessionStore? = null

        @Synchronized
        private fun mutexFor(path: String): Mutex = mutexes.getOrPut(path) { Mutex() }

        fun get(context: Context): AndroidEncryptedServiceSessionStore {
            return instance ?: synchronized(this) {
                instance ?: AndroidEncryptedServiceSessionStore(context.applicationContext).also { instance = it }
            }
        }

        private fun failure(code: String): ServiceSessionStorageException = ServiceSessionStorageException(code)
    }
}
