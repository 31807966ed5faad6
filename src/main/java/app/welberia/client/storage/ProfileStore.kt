/*
 * Keeps the self-host face's data (profiles, pending enrollments, managed servers, settings and
 * the last used profile id) as one VaultState, sealed by VaultCipher under an AndroidKeyStore AES
 * key in one file under noBackupFilesDir. One process-wide instance serves the view model, the
 * pairing server and the VPN service. Every call runs on the IO dispatcher under one mutex: it
 * reads and decrypts the whole vault, and for changes re-encrypts and rewrites it, reads the file
 * back, and then publishes the profile summaries and settings. A missing file is an empty vault;
 * a file that cannot be opened fails every call, so nothing overwrites it.
 */
package app.welberia.client.storage

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import app.welberia.client.model.AppSettings
import app.welberia.client.model.ClientException
import app.welberia.client.model.ManagedServer
import app.welberia.client.model.PendingEnrollment
import app.welberia.client.model.ProfileCodec
import app.welberia.client.model.ProfileSummary
import app.welberia.client.model.ProfileValidator
import app.welberia.client.model.StrictJson
import app.welberia.client.model.WelbeRiaProfile
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters

class ProfileStore private constructor(backingFile: File) {
    private val atomic = AtomicFile(backingFile)
    private val mutex = Mutex()
    private val summaryFlow = MutableStateFlow<List<ProfileSummary>>(emptyList())
    private val settingsFlow = MutableStateFlow(AppSettings())

    /** Summaries of the stored profiles, republished after refresh and after every change. */
    val summaries: Flow<List<ProfileSummary>> = summaryFlow.asStateFlow()
    val settings: StateFlow<AppSettings> = settingsFlow.asStateFlow()

    /** Opens the vault and publishes what it holds; throws when it cannot be opened. */
    suspend fun refresh() = access { state -> publish(state) }

    suspend fun updateSettings(value: AppSettings) {
        ProfileValidator.settings(value)
        change { it.copy(settings = value) }
    }

    /** Forgets the profile, and the last-profile mark when it pointed at it. */
    suspend fun deleteProfile(id: String) = change { state ->
        state.copy(
            profiles = state.profiles.filterNot { it.id == id },
            lastProfileId = state.lastProfileId.takeUnless { it == id },
        )
    }

    /** Adds the profile, or replaces the stored one with the same id. */
    suspend fun saveProfile(profile: WelbeRiaProfile) {
        ProfileValidator.validate(profile)
        change { state -> state.copy(profiles = state.profiles.filterNot { it.id == profile.id } + profile) }
    }

    suspend fun getProfile(id: String): WelbeRiaProfile? = access { state -> state.profiles.firstOrNull { it.id == id } }

    suspend fun getManagement(id: String): ManagedServer? = access { state -> state.management.firstOrNull { it.id == id } }

    suspend fun getManagementForTarget(ip: String, port: Int): ManagedServer? =
        access { state -> state.management.firstOrNull { it.host == ip && it.sshPort == port } }

    /** Adds the server record, or replaces the stored one with the same id. */
    suspend fun saveManagement(server: ManagedServer) {
        ProfileValidator.management(server)
        change { state -> state.copy(management = state.management.filterNot { it.id == server.id } + server) }
    }

    /**
     * Creates a fresh X25519 key pair and profile id for a device about to be enrolled on
     * `serverId`, and keeps them until completeEnrollment; only the newest MAX_PENDING unfinished
     * enrollments are kept.
     */
    suspend fun prepareEnrollment(serverId: String, deviceName: String): PendingEnrollment {
        ProfileValidator.text(deviceName, 80)
        val key = X25519PrivateKeyParameters(SecureRandom())
        val privateBytes = key.encoded
        val publicBytes = key.generatePublicKey().encoded
        val pending = try {
            PendingEnrollment(
                id = UUID.randomUUID().toString(),
                serverId = serverId,
                deviceName = deviceName,
                profileId = WelbeRiaProfile.newId(),
                privateKeyBase64 = Base64.getEncoder().encodeToString(privateBytes),
                publicKeyBase64 = Base64.getEncoder().encodeToString(publicBytes),
            )
        } finally {
            privateBytes.fill(0)
            publicBytes.fill(0)
        }
        change { state -> state.copy(pending = (state.pending + pending).takeLast(MAX_PENDING)) }
        return pending
    }

    /**
     * Stores the profile built for the pending enrollment `enrollmentId` and drops that
     * enrollment; the profile must carry the enrollment's profile id and private key.
     */
    suspend fun completeEnrollment(enrollmentId: String, profile: WelbeRiaProfile) {
        ProfileValidator.validate(profile)
        change { state ->
            val pending = state.pending.firstOrNull { it.id == enrollmentId } ?: throw ClientException("enrollment_missing")
            if (profile.id != pending.profileId || profile.privateKey != pending.privateKeyBase64) {
                throw ClientException("enrollment_mismatch")
            }
            state.copy(
                profiles = state.profiles.filterNot { it.id == profile.id } + profile,
                pending = state.pending.filterNot { it.id == enrollmentId },
            )
        }
    }

    /** Marks the profile the VPN last started with; unknown ids are ignored. */
    suspend fun rememberProfile(id: String) = change { state ->
        if (state.profiles.any { it.id == id }) state.copy(lastProfileId = id) else state
    }

    private suspend fun <T> access(block: (VaultState) -> T): T = withContext(Dispatchers.IO) {
        mutex.withLock { block(load()) }
    }

    /** Writes only when the transform changed something, then publishes the new state. */
    private suspend fun change(transform: (VaultState) -> VaultState) = withContext(Dispatchers.IO) {
        mutex.withLock {
            val current = load()
            val next = transform(current)
            if (next != current) write(next)
            publish(next)
        }
    }

    private fun publish(state: VaultState) {
        summaryFlow.value = state.profiles.map { it.summary() }
        settingsFlow.value = state.settings
    }

    private fun load(): VaultState {
        val sealed = readBounded() ?: return VaultState()
        // Reading never creates a key, so a vault without its key fails as storage_key_missing.
        val clear = try { VaultCipher.decrypt(sealed, key(false)) } finally { sealed.fill(0) }
        return try { decode(clear) } finally { clear.fill(0) }
    }

    private fun write(state: VaultState) {
        val clear = encode(state)
        val sealed = try { VaultCipher.encrypt(clear, key(true)) } finally { clear.fill(0) }
        var stream: FileOutputStream? = null
        try {
            stream = atomic.startWrite()
            stream.write(sealed)
            stream.flush()
            stream.fd.sync()
            atomic.finishWrite(stream)
            stream = null
            // The written file must read back byte for byte before the change counts.
            val readback = readBounded() ?: throw ClientException("storage_write_failed")
            try {
                if (!readback.contentEquals(sealed)) throw ClientException("storage_write_failed")
            } finally {
                readback.fill(0)
            }
        } catch (error: Exception) {
            stream?.let { runCatching { atomic.failWrite(it) } }
            throw error as? ClientException ?: ClientException("storage_write_failed")
        } finally {
            sealed.fill(0)
        }
    }

    /** Null when there is no vault file yet; a file larger than any sealed vault is corrupt. */
    private fun readBounded(): ByteArray? = try {
        atomic.openRead().use { input ->
            val out = ByteArrayOutputStream()
            val chunk = ByteArray(8192)
            while (true) {
                val count = input.read(chunk)
                if (count < 0) break
                if (out.size() + count > MAX_SEALED) throw ClientException("storage_corrupt")
                out.write(chunk, 0, count)
            }
            chunk.fill(0)
            out.toByteArray()
        }
    } catch (_: FileNotFoundException) {
        null
    } catch (error: ClientException) {
        throw error
    } catch (_: Exception) {
        throw ClientException("storage_unavailable")
    }

    /**
     * AES-256-GCM key without padding and with randomized encryption, so every seal takes a fresh
     * IV. When create is false, a missing key throws storage_key_missing.
     */
    private fun key(create: Boolean): SecretKey = try {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(KEY_ALIAS, null) as? SecretKey) ?: run {
            if (!create) throw ClientException("storage_key_missing")
            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            generator.init(
                KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .setRandomizedEncryptionRequired(true)
                    .build(),
            )
            generator.generateKey()
        }
    } catch (error: ClientException) {
        throw error
    } catch (_: Exception) {
        throw ClientException("storage_unavailable")
    }

    /**
     * Profiles go through ProfileCodec.encode, which leaves out managedServerId, so the id is put
     * back here for the vault's own copy.
     */
    private fun encode(state: VaultState): ByteArray {
        val root = JsonObject()
        root.addProperty("version", state.version)
        root.add("profiles", JsonArray().apply {
            state.profiles.forEach { profile ->
                add(JsonParser.parseString(ProfileCodec.encode(profile)).asJsonObject.apply {
                    profile.managedServerId?.let { addProperty("managedServerId", it) }
                })
            }
        })
        root.add("pending", JsonArray().apply {
            state.pending.forEach { pending ->
                add(JsonObject().apply {
                    addProperty("id", pending.id)
                    addProperty("serverId", pending.serverId)
                    addProperty("deviceName", pending.deviceName)
                    addProperty("profileId", pending.profileId)
                    addProperty("privateKey", pending.privateKeyBase64)
                    addProperty("publicKey", pending.publicKeyBase64)
                })
            }
        })
        root.add("management", JsonArray().apply {
            state.management.forEach { server ->
                add(JsonObject().apply {
                    addProperty("id", server.id)
                    addProperty("name", server.name)
                    addProperty("host", server.host)
                    addProperty("sshPort", server.sshPort)
                    addProperty("username", server.username)
                    addProperty("hostFingerprint", server.hostFingerprint)
                    addProperty("installationId", server.installationId)
                    addProperty("serverVersion", server.serverVersion)
                })
            }
        })
        root.add("settings", JsonObject().apply {
            addProperty("theme", state.settings.theme)
            addProperty("language", state.settings.language)
        })
        root.addProperty("lastProfileId", state.lastProfileId)
        return Gson().toJson(root).toByteArray(Charsets.UTF_8)
    }

    private fun decode(clear: ByteArray): VaultState {
        val root = StrictJson.parse(clear.toString(Charsets.UTF_8), VaultCipher.MAX_BYTES)
        if (root.integer("version") != 1) throw ClientException("storage_corrupt")
        return VaultState(
            version = 1,
            profiles = root.objects("profiles").map { ProfileCodec.decodeObject(it) },
            pending = root.objects("pending").map {
                PendingEnrollment(
                    id = it.text("id"),
                    serverId = it.text("serverId"),
                    deviceName = it.text("deviceName"),
                    profileId = it.text("profileId"),
                    privateKeyBase64 = it.text("privateKey"),
                    publicKeyBase64 = it.text("publicKey"),
                )
            },
            management = root.objects("management").map {
                ManagedServer(
                    id = it.text("id"),
                    name = it.text("name"),
                    host = it.text("host"),
                    sshPort = it.integer("sshPort"),
                    username = it.text("username"),
                    hostFingerprint = it.optionalText("hostFingerprint"),
                    installationId = it.optionalText("installationId"),
                    serverVersion = it.optionalText("serverVersion"),
                )
            },
            settings = root.obj("settings").let {
                AppSettings(theme = it.text("theme"), language = it.text("language"))
            },
            lastProfileId = root.optionalText("lastProfileId"),
        )
    }

    companion object {
        private const val FILE_NAME = "client-vault.bin"
        private const val KEY_ALIAS = "app.welberia.client.vault.v1"
        private const val MAX_PENDING = 16
        private const val MAX_SEALED = 4 + 12 + VaultCipher.MAX_BYTES + 16
        @Volatile private var instance: ProfileStore? = null

        /**
         * Double-checked singleton built from the application context; the context passed on
         * later calls is ignored.
         */
        fun get(context: Context): ProfileStore =
            instance ?: synchronized(this) {
                instance ?: ProfileStore(File(context.applicationContext.noBackupFilesDir, FILE_NAME)).also { instance = it }
            }

        private fun JsonObject.field(key: String): JsonElement? = get(key)?.takeUnless { it.isJsonNull }

        private fun JsonObject.text(key: String): String {
            val element = field(key)
            if (element == null || !element.isJsonPrimitive || !element.asJsonPrimitive.isString) {
                throw ClientException("storage_corrupt")
            }
            return element.asString
        }

        private fun JsonObject.optionalText(key: String): String? = field(key)?.let { text(key) }

        private fun JsonObject.integer(key: String): Int {
            val element = field(key)
            if (element == null || !element.isJsonPrimitive || !element.asJsonPrimitive.isNumber) {
                throw ClientException("storage_corrupt")
            }
            return element.asLong.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt() ?: throw ClientException("storage_corrupt")
        }

        private fun JsonObject.obj(key: String): JsonObject =
            field(key)?.takeIf { it.isJsonObject }?.asJsonObject ?: throw ClientException("storage_corrupt")

        /** The objects of the array under key. */
        private fun JsonObject.objects(key: String): List<JsonObject> {
            val element = field(key)?.takeIf { it.isJsonArray } ?: throw ClientException("storage_corrupt")
            return element.asJsonArray.map { if (it.isJsonObject) it.asJsonObject else throw ClientException("storage_corrupt") }
        }
    }
}
