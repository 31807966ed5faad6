/*
 * Keeps, for each service account, a device identity (a UUID device id and an X25519 key pair)
 * plus at most one pending binding and one pending enrollment operation. All of this lives in a
 * single JSON document, encrypted with an Android keystore AES key limited to GCM and saved
 * through AtomicFile in no-backup storage. Every public operation moves to the IO dispatcher and
 * takes a mutex shared by all instances on the same canonical path. It then reads and decrypts the
 * whole state, changes it in memory and writes the whole state back. Each write is read back and
 * decrypted, and if that fails the earlier ciphertext is put back. Accounts are keyed by
 * normalized origin plus account id, at most sixteen are kept, and every failure surfaces as a
 * ServiceDeviceStorageException carrying a short code.
 */
package app.welberia.client.service.storage

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import app.welberia.client.model.StrictJson
import app.welberia.client.service.api.validateServiceOrigin
import app.welberia.client.vpn.NativeWelbeRia
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.security.KeyStore
import java.util.Base64
import java.util.UUID
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters

/**
 * The keypair source must return JSON with exactly the private_key and public_key fields, each
 * holding 64 lowercase hex characters, because keyHexPair rejects anything else.
 */
internal class AndroidEncryptedServiceDeviceStore(
    context: Context,
    private val backingFile: File = File(
        context.applicationContext.noBackupFilesDir,
        FILE_NAME
    ),
    private val keyAlias: String = KEY_ALIAS,
    private val keypairProvider: () -> String = NativeWelbeRiaKeypair(NativeWelbeRia)
) : ServiceDeviceStore {
    private val appContext = context.applicationContext
    /**
     * The lock is keyed by canonical path, so two stores over the same file serialize on one Mutex
     * even if they spell the path differently.
     */
    private val mutex = mutexFor(backingFile.canonicalPath)
    /**
     * This is a getter, so each access builds a new AtomicFile over the same file. Each read or
     * write captures it once and uses that one object throughout.
     */
    private val atomicFile get() = AtomicFile(backingFile)

    /**
     * Stores an identity supplied by the caller. Adopting the identical identity again does
     * nothing, and a different identity for an existing account fails with
     * device_identity_conflict.
     */
    override suspend fun adoptIdentity(
        origin: String,
        accountId: String,
        identity: ServiceDeviceIdentity
    ) = withContext(Dispatchers.IO) {
        mutex.withLock {
            val normalizedOrigin = origin.normalizeOrigin()
            accountId.validateIdentifier()
            val adopted = IdentityRecord(
                identity.deviceId,
                identity.privateKeyBase64,
                identity.publicKeyHex
            )
            // The key pair is checked before any disk access. Bad input fails here with
            // storage_corrupt, even though it came from the caller.
            adopted.validate()
            val current = read()
            current.accounts
                .firstOrNull { it.origin == normalizedOrigin && it.accountId == accountId }
                ?.let { account ->
                    if (account.identity != adopted) throw failure("device_identity_conflict")
                    // Returns without writing, so a repeated adoption does not rewrite the file.
                    return@withLock
                }
            // The cap is checked only when adding an account. With sixteen accounts stored, a
            // seventeenth fails with storage_capacity.
            if (current.accounts.size >= MAX_ACCOUNTS) throw failure("storage_capacity")
            write(
                State(
                    current.accounts +
                        AccountRecord(normalizedOrigin, accountId, adopted, null, null)
                )
            )
        }
    }

    /**
     * Returns the stored identity when the account exists. Otherwise it generates one, saves it
     * and returns it, so repeated calls for the same scope give the same identity.
     */
    override suspend fun getOrCreate(
        origin: String,
        accountId: String
    ): ServiceDeviceIdentity = withContext(Dispatchers.IO) {
        mutex.withLock {
            val normalizedOrigin = origin.normalizeOrigin()
            accountId.validateIdentifier()
            val current = read()
            current.accounts.firstOrNull {
                it.origin == normalizedOrigin && it.accountId == accountId
            }?.let { return@withLock it.identity.identity() }
            if (current.accounts.size >= MAX_ACCOUNTS) throw failure("storage_capacity")
            // Generation and the write both happen inside the lock, so a concurrent caller for the
            // same scope finds the committed record instead of making a second one.
            val identity = generateIdentity()
            write(
                State(
                    current.accounts +
                        AccountRecord(normalizedOrigin, accountId, identity, null, null)
                )
            )
            // The new identity is returned only after write succeeded; if write throws, no caller
            // ever receives the generated key.
            identity.identity()
        }
    }

    /**
     * Requires an account created earlier by getOrCreate or adoptIdentity; otherwise it fails with
     * device_identity_missing. A pending binding is reused while its slot matches. A request for
     * another slot replaces it with a new random operation id.
     */
    override suspend fun binding(
        origin: String,
        accountId: String,
        slot: Int
    ): ServiceBindingOperation = withContext(Dispatchers.IO) {
        mutex.withLock {
            val normalizedOrigin = origin.normalizeOrigin()
            accountId.validateIdentifier()
            // Valid slots are 0 to 4, so slot 5 or -1 fails with invalid_operation.
            if (slot !in 0 until 5) throw failure("invalid_operation")
            val current = read()
            val accountIndex = current.accountIndex(normalizedOrigin, accountId)
            val account = current.accounts[accountIndex]
            account.binding?.takeIf { it.slot == slot }?.let {
                return@withLock it.toPublic()
            }
            val updated = account.copy(
                binding = BindingRecord(UUID.randomUUID().toString(), slot)
            )
            write(current.replace(accountIndex, updated))
            updated.binding!!.toPublic()
        }
    }

    override suspend fun clearBinding(
        origin: String,
        accountId: String,
        operationId: String
    ) = withContext(Dispatchers.IO) {
        mutex.withLock {
            val current = read()
            val accountIndex =
                current.accountIndex(origin.normalizeOrigin(), accountId)
            val account = current.accounts[accountIndex]
            // validOperationId rejects any operationId that is not a canonical UUID before
            // the comparison. A stale or different id, or no pending binding, leaves the state
            // untouched and nothing is written.
            if (account.binding?.operationId == operationId.validOperationId()) {
                write(current.replace(accountIndex, account.copy(binding = null)))
            }
            // Makes the lambda's value Unit whichever way the if went.
            Unit
        }
    }

    /**
     * Matches on slot instead of operation id. The pending binding is dropped only when it targets
     * this slot; otherwise nothing is written.
     */
    override suspend fun confirmBinding(
        origin: String,
        accountId: String,
        slot: Int
    ) = withContext(Dispatchers.IO) {
        mutex.withLock {
            val normalizedOrigin = origin.normalizeOrigin()
            accountId.validateIdentifier()
            if (slot !in 0 until 5) throw failure("invalid_operation")
            val current = read()
            val accountIndex = current.accountIndex(normalizedOrigin, accountId)
            val account = current.accounts[accountIndex]
            if (account.binding?.slot == slot) {
                write(current.replace(accountIndex, account.copy(binding = null)))
            }
        }
    }

    /**
     * The pending enrollment is reused only when both nodeId and sessionTag match. A change in
     * either replaces it with a new operation id.
     */
    override suspend fun enrollment(
        origin: String,
        accountId: String,
        sessionTag: String,
        nodeId: String
    ): ServiceEnrollmentOperation = withContext(Dispatchers.IO) {
        mutex.withLock {
            val normalizedOrigin = origin.normalizeOrigin()
            accountId.validateIdentifier()
            nodeId.validateIdentifier()
            // sessionTag must be exactly 64 lowercase hex characters; uppercase or 63 characters
            // fails with invalid_operation.
            if (!sessionTag.matches(HASH)) throw failure("invalid_operation")
            val current = read()
            val accountIndex = current.accountIndex(normalizedOrigin, accountId)
            val account = current.accounts[accountIndex]
            account.enrollment?.let { pending ->
                if (pending.nodeId == nodeId && pending.sessionTag == sessionTag) {
                    return@withLock pending.toPublic()
                }
            }
            val updated = account.copy(
                enrollment = EnrollmentRecord(UUID.randomUUID().toString(), nodeId, sessionTag)
            )
            write(current.replace(accountIndex, updated))
            updated.enrollment!!.toPublic()
        }
    }

    override suspend fun clearEnrollment(
        origin: String,
        accountId: String,
        operationId: String
    ) = withContext(Dispatchers.IO) {
        mutex.withLock {
            val current = read()
            val accountIndex =
                current.accountIndex(origin.normalizeOrigin(), accountId)
            val account = current.accounts[accountIndex]
            // Same rule as clearBinding: only the matching operation id clears the pending
            // enrollment.
            if (account.enrollment?.operationId == operationId.validOperationId()) {
                write(current.replace(accountIndex, account.copy(enrollment = null)))
            }
            Unit
        }
    }

    /**
     * Callers pass an origin that is already normalized. An index of -1 from indexOfFirst becomes
     * device_identity_missing, so callers can index accounts directly.
     */
    private fun State.accountIndex(origin: String, accountId: String): Int {
        accountId.validateIdentifier()
        return accounts.indexOfFirst { it.origin == origin && it.accountId == accountId }
            .let {
                if (it < 0) throw failure("device_identity_missing")
                it
            }
    }

    /**
     * Turns the provider's hex pair into a record only if X25519 derivation from the private half
     * gives exactly the public half. The private key is stored as standard Base64 of its 32 raw
     * bytes.
     */
    private fun generateIdentity(): IdentityRecord {
        val (privateHex, publicHex) = keyHexPair()
        val privateBytes = hexDecode(privateHex)
        val publicBytes = hexDecode(publicHex)
        try {
            val derived = try {
                X25519PrivateKeyParameters(privateBytes, 0).generatePublicKey().encoded
            } catch (exception: Exception) {
                throw failure("key_generation_failed")
            }
            try {
                // An all-zero public key is refused even if derivation matched it.
                if (publicBytes.all { it.toInt() == 0 } || !derived.contentEquals(publicBytes)) {
                    throw failure("key_generation_failed")
                }
            } finally {
                // The derived copy is zeroed whether or not the comparison passed.
                derived.fill(0)
            }
            return IdentityRecord(
                UUID.randomUUID().toString(),
                Base64.getEncoder().encodeToString(privateBytes),
                publicHex
            )
        } finally {
            // The raw key bytes are zeroed on every path, including the failure throws above.
            privateBytes.fill(0)
            publicBytes.fill(0)
        }
    }

    private fun keyHexPair(): Pair<String, String> {
        val generated = try {
            // The provider's output is parsed with a limit of 2,048. Storage exceptions from the
            // parser pass through unchanged, and any other error becomes key_generation_failed.
            StrictJson.parse(keypairProvider(), 2_048)
        } catch (exception: ServiceDeviceStorageException) {
            throw exception
        } catch (exception: Exception) {
            throw failure("key_generation_failed")
        }
        // Both fields are required and extra fields are refused.
        if (generated.keySet() != setOf("private_key", "public_key")) {
            throw failure("key_generation_failed")
        }
        val privateHex = generated.string("private_key")
        val publicHex = generated.string("public_key")
        // Each value must be 64 lowercase hex characters, which is 32 bytes, and must not be all
        // zeros.
        if (!privateHex.matches(HEX64) || !publicHex.matches(HEX64) ||
            privateHex.all { it == '0' } || publicHex.all { it == '0' }
        ) {
            throw failure("key_generation_failed")
        }
        return privateHex to publicHex
    }

    /**
     * With no file, the store counts as empty only if the keystore also lacks the key, and a key
     * without data gives storage_corrupt. Data without a key fails in key(false) with
     * storage_key_missing.
     */
    private fun read(): State {
        val atomic = atomicFile
        if (!atomic.hasData()) {
            if (hasKey()) throw failure("storage_corrupt")
            return State(emptyList())
        }
        val key = key(false)
        val encrypted = atomic.readBounded()
        try {
            // The ciphertext and plaintext buffers are both zeroed after decode, whether or not it
            // succeeds.
            val clear = ServiceDeviceCipher.decrypt(encrypted, key)
            try {
                return clear.decode()
            } finally {
                clear.fill(0)
            }
        } finally {
            encrypted.fill(0)
        }
    }

    private fun write(state: State) {
        // Enforces the same limits that decode checks, so nothing is written that could not be
        // read back: at most sixteen accounts and no duplicate origin and account pair.
        if (state.accounts.size > MAX_ACCOUNTS ||
            state.accounts.map { it.origin to it.accountId }.toSet().size != state.accounts.size
        ) {
            throw failure("storage_corrupt")
        }
        val atomic = atomicFile
        val hadPrevious = atomic.hasData()
        // A key is created only for the very first write. If data exists but the key is gone, this
        // fails with storage_key_missing instead of making a new key that could not decrypt the
        // existing file.
        val key = key(createIfMissing = !hadPrevious)
        // The old ciphertext is kept so commitAndVerify can put it back if the new file fails
        // verification.
        val previous = if (hadPrevious) atomic.readBounded() else null
        val clear = state.encode()
        try {
            val encrypted = ServiceDeviceCipher.encrypt(clear, key)
            // commitAndVerify zeroes the ciphertext on every path, so this finally block only has
            // to clear the plaintext and the previous bytes.
            commitAndVerify(atomic, encrypted, key, previous)
        } catch (exception: Exception) {
            // A key made for this first write goes with it once no file is left, so the empty
            // store stays usable.
            if (!hadPrevious && !atomic.hasData()) deleteKey()
            throw exception
        } finally {
            clear.fill(0)
            previous?.fill(0)
        }
    }

    // Writes the ciphertext, then reads it back and decrypts it; on failure the previous contents are restored.
    private fun commitAndVerify(
        atomic: AtomicFile,
        encrypted: ByteArray,
        encryptionKey: SecretKey,
        previous: ByteArray?
    ) {
        // started holds the stream only between startWrite and finishWrite. It is set back to null
        // after the commit so the catch block never calls failWrite on a committed stream.
        var started: FileOutputStream? = null
        var wrote = false
        try {
            started = atomic.startWrite()
            started.write(encrypted)
            started.flush()
            // Syncing forces the bytes to disk before finishWrite commits the new file in place of
            // the old one.
            started.fd.sync()
            // Marks that the base file may now have changed, so restorePrevious runs only for
            // failures after this point.
            wrote = true
            atomic.finishWrite(started)
            started = null
            val verificationBytes = atomic.readBounded()
            try {
                // The read-back must equal the bytes written, and no .new or .bak sibling may
                // remain, or read would treat the commit as unfinished.
                if (!verificationBytes.contentEquals(encrypted) || atomic.hasNew() || atomic.hasBackup()) {
                    throw failure("storage_write_failed")
                }
                val verification = ServiceDeviceCipher.decrypt(verificationBytes, encryptionKey)
                try {
                    // Decoding shows that the committed bytes decrypt with this key and parse into
                    // a valid state.
                    verification.decode()
                } finally {
                    verification.fill(0)
                }
            } finally {
                verificationBytes.fill(0)
            }
            encrypted.fill(0)
        } catch (exception: Exception) {
            // runCatching stops a cleanup failure from hiding the original error.
            started?.let { runCatching { atomic.failWrite(it) } }
            encrypted.fill(0)
            if (wrote) restorePrevious(atomic, previous)
            // When the restore itself fails, its storage_unavailable is thrown in place of this
            // exception.
            throw if (exception is ServiceDeviceStorageException) {
                exception
            } else {
                failure("storage_write_failed")
            }
        }
    }

    // Puts back the prior ciphertext, or removes the file when there was none.
    private fun restorePrevious(atomic: AtomicFile, previous: ByteArray?) {
        if (previous == null) {
            // With no earlier ciphertext there is nothing to restore. Success means no base, .bak
            // or .new file is left.
            val removed = try {
                atomic.delete()
                !atomic.hasData()
            } catch (exception: Exception) {
                false
            }
            if (!removed) throw failure("storage_unavailable")
            return
        }
        var started: FileOutputStream? = null
        try {
            started = atomic.startWrite()
            // Writes the old ciphertext through the same start, sync and finish sequence as a
            // normal commit.
            started.write(previous)
            started.flush()
            started.fd.sync()
            atomic.finishWrite(started)
            started = null
            val actual = atomic.readBounded()
            try {
                // A failed check throws IllegalStateException, which the catch below turns into
                // storage_unavailable.
                check(actual.contentEquals(previous) && !atomic.hasNew()) {
                    failure("storage_unavailable")
                }
            } finally {
                actual.fill(0)
            }
        } catch (exception: Exception) {
            started?.let { runCatching { atomic.failWrite(it) } }
            throw if (exception is ServiceDeviceStorageException) {
                exception
            } else {
                failure("storage_unavailable")
            }
        }
    }

    /**
     * Reads in 2,048-byte chunks and stops with storage_corrupt once the total would pass
     * MAX_CIPHER (65,600). For example, 65,600 bytes are accepted and 65,601 are refused. Other
     * I/O errors become storage_unavailable.
     */
    private fun AtomicFile.readBounded(): ByteArray {
        try {
            return openRead().use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(2_048)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    if (output.size().toLong() + count.toLong() > MAX_CIPHER) {
                        throw failure("storage_corrupt")
                    }
                    output.write(buffer, 0, count)
                }
                output.toByteArray()
            }
        } catch (exception: ServiceDeviceStorageException) {
            throw exception
        } catch (exception: Exception) {
            throw failure("storage_unavailable")
        }
    }

    /**
     * Counts leftover AtomicFile siblings as data, so an interrupted write is never taken for an
     * empty store.
     */
    private fun AtomicFile.hasData() = baseFile.exists() || hasBackup() || hasNew()
    private fun AtomicFile.hasBackup() = File(baseFile.path + ".bak").exists()
    private fun AtomicFile.hasNew() = File(baseFile.path + ".new").exists()

    private fun hasKey(): Boolean {
        return try {
            KeyStore.getInstance("AndroidKeyStore")
                .apply { load(null) }
                .containsAlias(keyAlias)
        } catch (exception: Exception) {
            throw failure("storage_unavailable")
        }
    }

    private fun deleteKey() {
        runCatching { KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry(keyAlias) }
    }

    /**
     * A stored entry that is not a SecretKey gives storage_unavailable. A missing key gives
     * storage_key_missing unless the caller asked for one to be created.
     */
    private fun key(createIfMissing: Boolean): SecretKey {
        return try {
            val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            val existing = store.getKey(keyAlias, null)
            if (existing != null) {
                existing as? SecretKey ?: throw failure("storage_unavailable")
            } else {
                if (!createIfMissing) throw failure("storage_key_missing")
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
                    .apply {
                        init(
                            KeyGenParameterSpec.Builder(
                                keyAlias,
                                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                            )
                                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                                .setKeySize(256)
                                .setRandomizedEncryptionRequired(true)
                                .build()
                        )
                    }
                    .generateKey()
            }
        } catch (exception: ServiceDeviceStorageException) {
            throw exception
        } catch (exception: Exception) {
            throw failure("storage_unavailable")
        }
    }

    /**
     * Enforces a strict schema. The root has exactly version and accounts, version must be 1, and
     * accounts is an array of at most sixteen. Each account has exactly seven keys, and binding
     * and enrollment may be JSON null. Errors other than storage exceptions all become
     * storage_corrupt.
     */
    private fun ByteArray.decode(): State = try {
        if (size > MAX_CLEAR) throw failure("storage_corrupt")
        val root =
            StrictJson.parse(String(this, Charsets.UTF_8), MAX_CLEAR)
        root.exact("version", "accounts")
        if (root.integer("version") != VERSION) throw failure("storage_corrupt")
        val accountArray = root.get("accounts")
        if (accountArray == null ||
            !accountArray.isJsonArray ||
            accountArray.asJsonArray.size() > MAX_ACCOUNTS
        ) {
            throw failure("storage_corrupt")
        }
        val accounts = accountArray.asJsonArray.map { element ->
            if (!element.isJsonObject) throw failure("storage_corrupt")
            val account = element.asJsonObject
            account.exact(
                "origin",
                "accountId",
                "deviceId",
                "privateKey",
                "publicKey",
                "binding",
                "enrollment"
            )
            // Origins go through normalization on read as well. A stored origin that
            // validateServiceOrigin now rejects fails with invalid_scope.
            val origin = account.string("origin").normalizeOrigin()
            val accountId = account.string("accountId").also { it.validateIdentifier() }
            val identity = IdentityRecord(
                account.string("deviceId").also { it.validateUuid() },
                account.string("privateKey"),
                account.string("publicKey")
            )
            identity.validate()
            // The key is always present because exact required it; JSON null means no pending
            // operation.
            val binding = account.get("binding")?.takeUnless { it.isJsonNull }?.let { value ->
                if (!value.isJsonObject) throw failure("storage_corrupt")
                value.asJsonObject.let { bindingObject ->
                    bindingObject.exact("operationId", "slot")
                    BindingRecord(
                        bindingObject.string("operationId").validOperationId(),
                        bindingObject.integer("slot")
                    ).also { binding ->
                        if (binding.slot !in 0 until 5) {
                            throw failure("storage_corrupt")
                        }
                    }
                }
            }
            val enrollment = account.get("enrollment")?.takeUnless { it.isJsonNull }?.let { value ->
                if (!value.isJsonObject) throw failure("storage_corrupt")
                value.asJsonObject.let { enrollmentObject ->
                    enrollmentObject.exact("operationId", "nodeId", "sessionTag")
                    EnrollmentRecord(
                        enrollmentObject.string("operationId").validOperationId(),
                        enrollmentObject.string("nodeId"),
                        enrollmentObject.string("sessionTag")
                    ).also { enrollment ->
                        enrollment.nodeId.validateIdentifier()
                        // Stored tags follow the same 64-hex rule as enrollment input.
                        if (!enrollment.sessionTag.matches(HASH)) throw failure("storage_corrupt")
                    }
                }
            }
            AccountRecord(origin, accountId, identity, binding, enrollment)
        }
        // Duplicate origin and account pairs are refused, matching the check in write.
        if (accounts.map { it.origin to it.accountId }.toSet().size != accounts.size) {
            throw failure("storage_corrupt")
        }
        State(accounts)
    } catch (exception: ServiceDeviceStorageException) {
        throw exception
    } catch (exception: Exception) {
        throw failure("storage_corrupt")
    }

    private fun State.encode(): ByteArray {
        val root = JsonObject().apply {
            addProperty("version", VERSION)
            add(
                "accounts",
                JsonArray().apply {
                    accounts.forEach { account ->
                        add(JsonObject().apply {
                            addProperty("origin", account.origin)
                            addProperty("accountId", account.accountId)
                            addProperty("deviceId", account.identity.deviceId)
                            addProperty("privateKey", account.identity.privateKeyBase64)
                            addProperty("publicKey", account.identity.publicKeyHex)
                            // A null binding is added as JSON null, so every account keeps the
                            // seven keys that decode requires.
                            add("binding", account.binding?.let {
                                JsonObject().apply {
                                    addProperty("operationId", it.operationId)
                                    addProperty("slot", it.slot)
                                }
                            })
                            add("enrollment", account.enrollment?.let {
                                JsonObject().apply {
                                    addProperty("operationId", it.operationId)
                                    addProperty("nodeId", it.nodeId)
                                    addProperty("sessionTag", it.sessionTag)
                                }
                            })
                        })
                    }
                }
            )
        }
        val encoded = root.toString().toByteArray(Charsets.UTF_8)
        // Plaintext over 65,536 bytes is zeroed and refused with storage_capacity. It can then
        // never produce a file that decode would reject as too large.
        if (encoded.size > MAX_CLEAR) {
            encoded.fill(0)
            throw failure("storage_capacity")
        }
        return encoded
    }

    // Checks that the stored private key derives exactly the stored public key.
    private fun IdentityRecord.validate() {
        deviceId.validateUuid()
        // Uses the same rule as generation: 64 lowercase hex characters, not all zeros.
        if (!publicKeyHex.matches(HEX64) || publicKeyHex.all { it == '0' }) {
            throw failure("storage_corrupt")
        }
        val private = try {
            Base64.getDecoder().decode(privateKeyBase64)
        } catch (exception: Exception) {
            throw failure("storage_corrupt")
        }
        val public = try {
            hexDecode(publicKeyHex)
        } catch (exception: Exception) {
            private.fill(0)
            throw failure("storage_corrupt")
        }
        try {
            // The key must be 32 nonzero bytes. Re-encoding must give back the exact input string,
            // so only canonical padded Base64 passes.
            if (private.size != 32 || private.all { it.toInt() == 0 } ||
                Base64.getEncoder().encodeToString(private) != privateKeyBase64
            ) {
                throw failure("storage_corrupt")
            }
            val derived = try {
                X25519PrivateKeyParameters(private, 0).generatePublicKey().encoded
            } catch (exception: Exception) {
                throw failure("storage_corrupt")
            }
            try {
                // The derived public key is compared byte for byte with the stored one, so a
                // record whose halves do not match never loads.
                if (!derived.contentEquals(public)) throw failure("storage_corrupt")
            } finally {
                derived.fill(0)
            }
        } finally {
            private.fill(0)
            public.fill(0)
        }
    }

    /**
     * Any failure from validateServiceOrigin becomes invalid_scope. Its return value is the form
     * that gets stored and compared.
     */
    private fun String.normalizeOrigin(): String = try {
        validateServiceOrigin(this)
    } catch (exception: Exception) {
        throw failure("invalid_scope")
    }

    private fun String.validateIdentifier() {
        // Allows 1 to 128 letters, digits, underscores or hyphens, so "node.1" or an empty string
        // fails with invalid_scope.
        if (length !in 1..MAX_IDENTIFIER ||
            !matches(IDENTIFIER)
        ) {
            throw failure("invalid_scope")
        }
    }

    /**
     * Returns the input unchanged after the UUID check. A bad id fails with storage_corrupt even
     * when a caller supplied it.
     */
    private fun String.validOperationId(): String {
        validateUuid()
        return this
    }

    private fun String.validateUuid() {
        // The regex allows only lowercase canonical text with version digit 1 to 8 and variant 8,
        // 9, a or b. The UUID.fromString round trip then checks that the text is in canonical
        // form.
        if (!matches(UUID_REGEX)) throw failure("storage_corrupt")
        try {
            if (UUID.fromString(this).toString() != this) {
                throw failure("storage_corrupt")
            }
        } catch (exception: ServiceDeviceStorageException) {
            throw exception
        } catch (exception: Exception) {
            throw failure("storage_corrupt")
        }
    }

    private fun JsonObject.exact(vararg names: String) {
        // Compares the full key set, so one extra or missing field fails.
        if (keySet() != names.toSet()) throw failure("storage_corrupt")
    }

    private fun JsonObject.string(name: String): String {
        val value = get(name)
        if (value == null || !value.isJsonPrimitive || !value.asJsonPrimitive.isString) {
            throw failure("storage_corrupt")
        }
        return value.asString
    }

    private fun JsonObject.integer(name: String): Int {
        val value = get(name)
        if (value == null || !value.isJsonPrimitive || !value.asJsonPrimitive.isNumber) {
            throw failure("storage_corrupt")
        }
        val representation = value.toString()
        // Allows 0, or up to nine digits with no leading zero, sign, fraction or exponent, so
        // asInt cannot overflow. For example, "5" passes, while "05", "5.0" and "-1" are refused.
        if (!representation.matches(Regex("0|[1-9][0-9]{0,8}"))) {
            throw failure("storage_corrupt")
        }
        return value.asInt
    }

    private data class State(val accounts: List<AccountRecord>) {
        /**
         * Returns a new State and leaves the original list unchanged.
         */
        fun replace(index: Int, account: AccountRecord): State {
            val next = accounts.toMutableList()
            next[index] = account
            return copy(accounts = next)
        }

        /**
         * Shows only the account count, so logging a State does not expose scopes or keys.
         */
        override fun toString() =
            "State(accountCount=${accounts.size}, contents=[REDACTED])"
    }

    private data class AccountRecord(
        val origin: String,
        val accountId: String,
        val identity: IdentityRecord,
        val binding: BindingRecord?,
        val enrollment: EnrollmentRecord?
    ) {
        /**
         * Printing the identity is safe to include because IdentityRecord's own toString hides the
         * key material.
         */
        override fun toString() =
            "AccountRecord(scope=[REDACTED], identity=$identity, " +
                "pendingOperations=[REDACTED])"
    }

    private data class BindingRecord(
        val operationId: String,
        val slot: Int
    ) {
        fun toPublic() = ServiceBindingOperation(operationId, slot)
    }

    private data class EnrollmentRecord(
        val operationId: String,
        val nodeId: String,
        val sessionTag: String
    ) {
        fun toPublic() = ServiceEnrollmentOperation(operationId, nodeId, sessionTag)
        override fun toString() =
            "EnrollmentRecord(operationId=$operationId, nodeId=$nodeId, sessionTag=[REDACTED])"
    }

    private data class IdentityRecord(
        val deviceId: String,
        val privateKeyBase64: String,
        val publicKeyHex: String
    ) {
        fun identity() = ServiceDeviceIdentity(deviceId, privateKeyBase64, publicKeyHex)
        override fun toString() =
            "IdentityRecord(deviceId=$deviceId, keyMaterial=[REDACTED])"
    }

    companion object {
        /**
         * decode accepts only this version, and encode always writes it.
         */
        private const val VERSION = 1
        private const val MAX_ACCOUNTS = 16
        private const val MAX_IDENTIFIER = 128
        private const val MAX_CLEAR = 65_536
        /**
         * Stored ciphertext may be at most 64 bytes longer than the largest plaintext.
         */
        private const val MAX_CIPHER = MAX_CLEAR + 64
        private const val FILE_NAME = "service-device-store.bin"
        private const val KEY_ALIAS = "app.welberia.client.service.device.v1"
        private val HEX64 = Regex("[0-9a-f]{64}")
        /**
         * A session tag uses the same 64-lowercase-hex pattern as a key.
         */
        private val HASH = HEX64
        private val IDENTIFIER = Regex("[A-Za-z0-9_-]{1,$MAX_IDENTIFIER}")
        private val UUID_REGEX = Regex(
            "[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}"
        )

        /**
         * Read and written only inside the synchronized mutexFor, so two threads never create
         * separate mutexes for one path.
         */
        private val mutexes = mutableMapOf<String, Mutex>()

        @Synchronized
        private fun mutexFor(path: String) = mutexes.getOrPut(path) { Mutex() }

        @Volatile
        private var instance: AndroidEncryptedServiceDeviceStore? = null

        /**
         * Double-checked creation of a single store; only the first caller's application context
         * is used.
         */
        fun get(context: Context): AndroidEncryptedServiceDeviceStore =
            instance ?: synchronized(this) {
                instance ?: AndroidEncryptedServiceDeviceStore(context.applicationContext)
                    .also { instance = it }
            }

        private fun failure(code: String) = ServiceDeviceStorageException(code)

        /**
         * Expects an even-length hex string, which callers ensure by matching HEX64 first. For
         * example, "0aff" becomes the bytes 10 and -1.
         */
        private fun hexDecode(value: String): ByteArray = ByteArray(value.length / 2) { index ->
            value.substring(index * 2, index * 2 + 2).toInt(16).toByte()
        }
    }
}
