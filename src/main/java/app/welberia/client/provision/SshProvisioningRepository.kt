/*
 * Checks setup input, turns replies from the remote vlockctl tool into JSON, and verifies the
 * tunnel profile the server hands back. Input passes validateName and validateEnrollment before
 * use; each reply goes through requireReply and then requireJson, and the state object from
 * serverStatus feeds requireActive, hasBoundPeer and parseRemoteProfile. Rejections raise
 * ProvisionFailure carrying one ProvisionError.
 */
package app.welberia.client.provision

import app.welberia.client.model.Awg31Preset
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.Locale
import org.json.JSONObject
import android.content.Context
import java.net.Socket
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Reads to end of stream in 4 KiB chunks and checks before writing, so output never exceeds
 * maximum; with maximum 10 and chunks of 8 and 4 bytes, the second chunk fails.
 */
internal fun InputStream.readBytesLimited(maximum: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(4096)
    while (true) {
        val read = read(buffer)
        if (read < 0) return output.toByteArray()
        if (output.size() + read > maximum) throw ProvisionFailure(ProvisionError.PACKAGE_INVALID)
        output.write(buffer, 0, read)
    }
}

// Wraps the value in single quotes, escaping embedded quotes for the remote shell.
internal fun shellQuote(value: String): String = "'${value.replace("'", "'\\''")}'"

/**
 * Accepts 1 to 32 ASCII letters, digits, underscores or hyphens; an empty name fails with
 * INVALID_INPUT.
 */
internal fun validateName(value: String) {
    if (!value.matches(Regex("[A-Za-z0-9_-]{1,32}"))) {
        throw ProvisionFailure(ProvisionError.INVALID_INPUT)
    }
}

internal fun validateEnrollment(request: SetupRequest) {
    validateName(request.deviceName)
    // The client key must be exactly 64 hex digits in either case.
    if (!request.clientPublicKeyHex.matches(Regex("[0-9A-Fa-f]{64}")) ||
        request.clientPublicKeyHex.all { it == '0' }
    ) {
        throw ProvisionFailure(ProvisionError.INVALID_INPUT)
    }
}

internal fun requireReply(reply: CommandReply, error: ProvisionError): ByteArray {
    // A nonzero exit code or output above 256 KiB fails with the caller's error; otherwise the raw
    // bytes return unchanged.
    if (reply.exitCode != 0 || reply.output.size > 256 * 1024) throw ProvisionFailure(error)
    return reply.output
}

internal fun requireJson(
    reply: CommandReply,
    error: ProvisionError,
    successField: String = "ok",
): JSONObject {
    // The reply check sits inside the try, so its failure, bad UTF-8 text or malformed JSON all
    // end as the same error.
    val json = try {
        JSONObject(String(requireReply(reply, error), Charsets.UTF_8))
    } catch (e: Exception) {
        throw ProvisionFailure(error)
    }
    // A missing or false success field is rejected; with the default, a reply of {"ok":false}
    // fails.
    if (!json.optBoolean(successField, false)) throw ProvisionFailure(error)
    return json
}

internal fun serverStatus(remote: RemoteConnection): JSONObject =
    requireJson(remote.execute("/usr/local/sbin/vlockctl status"), ProvisionError.ENROLL_FAILED)

internal fun requireActive(state: JSONObject) {
    if (!state.optBoolean("active", false)) throw ProvisionFailure(ProvisionError.INSTALL_FAILED)
}

/**
 * True when one peer row has both the name and the lowercased key, so an uppercase client key
 * still matches; a missing peers array throws JSONException instead of returning false.
 */
internal fun hasBoundPeer(
    state: JSONObject,
    name: String,
    key: String,
): Boolean {
    val rows = state.getJSONArray("peers")
    return (0 until rows.length()).any { index ->
        val row = rows.getJSONObject(index)
        row.getString("name") == name &&
            row.getString("public_key") == key.lowercase(Locale.ROOT)
    }
}

// Accepts only a profile that matches the server state and the fixed tunnel parameters.
internal fun parseRemoteProfile(
    value: JSONObject,
    target: SshTarget,
    state: JSONObject,
    deviceName: String,
): RemoteProfile {
    // Everything runs in one try, so any missing field, wrong type or ProvisionFailure below ends
    // as PROFILE_INVALID.
    try {
        val protocol = value.optString("protocol", "welberia")
        if (protocol !in setOf("welberia", "amneziawg31") ||
            protocol != state.optString("protocol", "welberia")
        ) {
            throw ProvisionFailure(ProvisionError.PROFILE_INVALID)
        }
        // An amneziawg31 profile must omit welberia_padding and carry every preset key with a string
        // form equal to the expected value; a welberia profile needs that exact padding string
        // instead.
        if (protocol == "amneziawg31") {
            if (value.has("welberia_padding") ||
                Awg31Preset.options.any { (key, expected) ->
                    !value.has(key) || value.get(key).toString() != expected
                }
            ) {
                throw ProvisionFailure(ProvisionError.PROFILE_INVALID)
            }
        } else if (value.getString("welberia_padding") != "64:256:1420") {
            throw ProvisionFailure(ProvisionError.PROFILE_INVALID)
        }
        val serverPublicKey = value.getString("peer_public_key")
        val headerKey = value.getString("header_protection_key")
        val sourceIpv4 = value.getString("source_ipv4")
        val peers = state.getJSONArray("peers")
        // single demands exactly one peer named deviceName; none or duplicates throw and become
        // PROFILE_INVALID.
        val peer = (0 until peers.length())
            .map { peers.getJSONObject(it) }
            .single { it.getString("name") == deviceName }
        val allowedIps = value.getJSONArray("allowed_ips")
        val dns = value.getJSONArray("dns")
        val valid = serverPublicKey.matches(Regex("[0-9a-f]{64}")) &&
            serverPublicKey.any { it != '0' } &&
            headerKey.matches(Regex("[0-9a-f]{64}")) &&
            headerKey.any { it != '0' } &&
            serverPublicKey == state.getString("server_public_key") &&
            value.getString("endpoint") == "${target.ip}:52077" &&
            value.getString("name") == deviceName &&
            sourceIpv4 == peer.getString("ipv4") &&
            sourceIpv4.matches(Regex("10\\.77\\.55\\.[0-9]{1,3}")) &&
            sourceIpv4.substringAfterLast('.').toInt() in 2..254 &&
            value.getString("ipv6") == "block" &&
            value.getInt("mtu") == 1372 &&
            (1..4).all {
                value.getInt("s$it") == 16 && value.getInt("h$it") == it
            } &&
            value.getBoolean("random_trailers") &&
            value.getString("target_ipv4") == "10.77.55.1" &&
            allowedIps.length() == 1 &&
            allowedIps.get(0) == "0.0.0.0/0" &&
            dns.length() == 1 &&
            dns.get(0) == "1.1.1.1"
        if (!valid) throw ProvisionFailure(ProvisionError.PROFILE_INVALID)
        // Only checked values reach the profile; dns and mtu take class defaults, which the checks
        // above required the server to match.
        return RemoteProfile(
            sourceIpv4 = sourceIpv4,
            serverPublicKeyHex = serverPublicKey,
            headerProtectionKeyHex = headerKey,
            endpointHost = target.ip,
            endpointPort = 52077,
            protocol = protocol,
        )
    } catch (e: Exception) {
        throw ProvisionFailure(ProvisionError.PROFILE_INVALID)
    }
}

/*
 * Installs a bundled server package on a remote host over SSH, then adds, inspects or removes this
 * device's peer entry on that host. Each public operation checks realOperationsEnabled and then
 * hands a body to perform. perform admits one operation at a time through the shared active slot
 * and runs the body on a single worker thread with a fresh connection. It also maps every
 * exception to a typed result. The setup body checks the bundled manifest before any network use.
 * It then connects, authenticates, bootstraps, uploads into a private temporary directory,
 * verifies hashes twice, installs and enrolls. The password array is zeroed on every path once the
 * operation ends.
 */
/**
 * The parameters with defaults can be replaced by the caller. The default protectSocket accepts
 * every socket, and the default realOperationsEnabled always allows remote work.
 */
class SshProvisioningRepository(
    private val packages: ProvisionPackageSource,
    private val protectSocket: (Socket) -> Boolean = { true },
    private val connections: RemoteConnectionFactory = RemoteConnectionFactory {
        // Each call to create builds a new SshjConnection, so every operation gets its own
        // connection, which perform closes through use.
        SshjConnection()
    },
    private val realOperationsEnabled: () -> Boolean = { true },
) : ProvisioningRepository {
    // Reads the package through the application context rather than the passed one, so the
    // repository does not hold on to a shorter-lived context.
    constructor(context: Context, protectSocket: (Socket) -> Boolean = { true }) : this(
        AndroidProvisionPackage(context.applicationContext),
        protectSocket,
    )

    // One worker thread means only one operation body runs at a time. Its daemon flag keeps it
    // from holding the process open.
    private val executor = Executors.newSingleThreadExecutor { task ->
        Thread(task, "welberia-provision").apply { isDaemon = true }
    }
    // Holds the operation currently admitted by perform, or null. compareAndSet from null acts as
    // the busy gate, and cancel takes the operation with getAndSet.
    private val active = AtomicReference<Operation?>()

    override suspend fun setup(
        request: SetupRequest,
        onProgress: (ProvisionStage) -> Unit,
    ): ProvisionResult = if (!realOperationsEnabled()) {
        // The caller's password is still wiped here, because perform, which normally wipes it, is
        // never reached on this path.
        request.password.fill('\u0000')
        ProvisionResult.Failed(ProvisionError.VISUAL_REVIEW_DISABLED)
    } else perform(
        request.target,
        request.password,
        request.pinnedFingerprint,
        { ProvisionResult.Failed(it) },
        { ProvisionResult.NeedsHostTrust(request.target, it) },
    ) { remote ->
        validateEnrollment(request)
        // The bundled manifest must have exactly the expected fields and well-formed hashes.
        val manifest = packages.manifest()
        // The 1 to 4096 byte bound is checked before parsing, so an empty or oversized manifest is
        // rejected without building a JSON object.
        if (manifest.size !in 1..4096) {
            throw ProvisionFailure(ProvisionError.PACKAGE_INVALID)
        }
        val manifestJson = JSONObject(manifest.toString(Charsets.UTF_8))
        // The key sets must be exactly equal: a missing key and an extra fifth key are both
        // rejected.
        if (manifestJson.keys().asSequence().toSet() !=
            setOf("schemaVersion", "version", "archiveSha256", "installerSha256")
        ) {
            throw ProvisionFailure(ProvisionError.PACKAGE_INVALID)
        }
        // getInt and getString throw on missing or mistyped values, and perform turns that into
        // OPERATION_FAILED.
        if (manifestJson.getInt("schemaVersion") != 1 ||
            manifestJson.getString("version") !in setOf("0.1.0-dev", "0.2.0-dev")
        ) {
            throw ProvisionFailure(ProvisionError.PACKAGE_INVALID)
        }
        val archiveSha256 = manifestJson.getString("archiveSha256")
        val installerSha256 = manifestJson.getString("installerSha256")
        // Hashes must be exactly 64 lowercase hex digits, because they are later compared with the
        // upload and sha256sum results by plain string equality.
        if (!archiveSha256.matches(Regex("[0-9a-f]{64}")) ||
            !installerSha256.matches(Regex("[0-9a-f]{64}"))
        ) {
            throw ProvisionFailure(ProvisionError.PACKAGE_INVALID)
        }
        onProgress(ProvisionStage.CONNECTING)
        // From here on, a HostTrustRequired thrown by the connection becomes a NeedsHostTrust
        // result carrying its fingerprint.
        remote.connect(request.target, request.pinnedFingerprint, protectSocket)
        onProgress(ProvisionStage.AUTHENTICATING)
        // A copy is handed over. The original array stays with perform, which zeroes it when the
        // operation finishes or is cancelled.
        remote.authenticate(request.target.user, request.password.copyOf())
        onProgress(ProvisionStage.CHECKING_SERVER)
        // The bootstrap script is sent as standard input to sh -s. A reply that requireReply
        // rejects yields UNSUPPORTED_SERVER.
        requireReply(
            remote.execute(
                "sh -s",
                ProvisionBootstrap.shell.toByteArray(Charsets.UTF_8),
                timeoutSeconds = 300,
            ),
            ProvisionError.UNSUPPORTED_SERVER,
        )
        onProgress(ProvisionStage.BOOTSTRAPPING)
        // The Python bootstrap goes in as one quoted -c argument, and it must print JSON
        // containing an uplink field.
        val uplink = requireJson(
            remote.execute("python3 -c ${shellQuote(ProvisionBootstrap.python)}", timeoutSeconds = 600),
            ProvisionError.BOOTSTRAP_FAILED,
        ).getString("uplink")
        // The uplink value is later placed in the install command, so it is limited to 1 to 15
        // characters from a small set, and welberia0 is refused.
        if (!uplink.matches(Regex("[A-Za-z0-9_.:-]{1,15}")) || uplink == "welberia0") {
            throw ProvisionFailure(ProvisionError.UNSUPPORTED_SERVER)
        }
        val prefix = "/run/welberia-android-"
        // mktemp replaces the trailing 12 X characters, and umask 077 restricts the new directory
        // to the SSH user.
        val directory = requireReply(
            remote.execute("umask 077; mktemp -d $prefix" + "XXXXXXXXXXXX"),
            ProvisionError.INSTALL_FAILED,
        ).toString(Charsets.UTF_8).trim()
        // The output must be exactly the prefix plus 12 alphanumerics, e.g.
        // /run/welberia-android-a1B2c3D4e5F6. Anything else, including a second line, fails before
        // any path is built from it.
        if (!directory.matches(Regex("$prefix[A-Za-z0-9]{12}"))) {
            throw ProvisionFailure(ProvisionError.INSTALL_FAILED)
        }
        // Once the directory exists, the finally block below removes it on every exit, success
        // included.
        try {
            onProgress(ProvisionStage.UPLOADING)
            val archivePath = "$directory/package.tar"
            val installerPath = "$directory/install-welberia.py"
            // Each upload's returned hash must equal the manifest value. The installer upload is
            // skipped when the archive hash already differs. The size limits are 16 MiB and 128
            // KiB.
            if (remote.upload(archivePath, packages.archive(), 16 * 1024 * 1024L) != archiveSha256 ||
                remote.upload(installerPath, packages.installer(), 128 * 1024L) != installerSha256
            ) {
                throw ProvisionFailure(ProvisionError.PACKAGE_INVALID)
            }
            // This is a second check, done on the server: sha256sum prints one hash-then-path line
            // per file in argument order. Splitting each line into at most two parts leaves the
            // hash as the first element.
            val hashes = requireReply(
                remote.execute(
                    "sha256sum -- ${shellQuote(archivePath)} ${shellQuote(installerPath)}",
                ),
                ProvisionError.PACKAGE_INVALID,
            ).toString(Charsets.UTF_8).trim().lines().map { it.trim().split(Regex("\\s+"), 2) }
            // Exactly two lines are required, and each hash is matched by position, archive first.
            if (hashes.size != 2 ||
                hashes[0].firstOrNull() != archiveSha256 ||
                hashes[1].firstOrNull() != installerSha256) {
                throw ProvisionFailure(ProvisionError.PACKAGE_INVALID)
            }
            onProgress(ProvisionStage.INSTALLING)
            // Every argument is shell-quoted. The endpoint joins the target IP with the fixed port
            // 52077.
            val installCommand = "python3 ${shellQuote(installerPath)} " +
                "--archive ${shellQuote(archivePath)} " +
                "--endpoint ${shellQuote("${request.target.ip}:52077")} " +
                "--uplink ${shellQuote(uplink)}"
            // Beyond what requireJson checks with the extra success argument, the reply must also
            // report active as true.
            val installed = requireJson(
                remote.execute(installCommand, timeoutSeconds = 180),
                ProvisionError.INSTALL_FAILED,
                "success",
            )
            if (!installed.optBoolean("active", false)) {
                throw ProvisionFailure(ProvisionError.INSTALL_FAILED)
            }
            onProgress(ProvisionStage.ENROLLING)
            // Enrollment can be repeated safely. If a peer with this device name already has the
            // same key, adding is skipped. The same name with another key fails, and so does this
            // key under another name.
            val initial = serverStatus(remote)
            requireActive(initial)
            val existingPeers = initial.getJSONArray("peers").let { peers ->
                (0 until peers.length()).map(peers::getJSONObject)
            }
            val clientKey = request.clientPublicKeyHex.lowercase()
            val existing = existingPeers.firstOrNull {
                it.getString("name") == request.deviceName
            }
            if (existing != null) {
                if (existing.getString("public_key") != clientKey) {
                    throw ProvisionFailure(ProvisionError.ENROLL_FAILED)
                }
            } else {
                if (existingPeers.any { it.getString("public_key") == clientKey }) {
                    throw ProvisionFailure(ProvisionError.ENROLL_FAILED)
                }
                val addBody = JSONObject()
                    .put("name", request.deviceName)
                    .put("public_key", clientKey)
                    .toString()
                    .toByteArray(Charsets.UTF_8)
                // A non-zero exit from add-peer is not final. Status is read again, and enrollment
                // is accepted if the peer turns out to be bound anyway.
                val addReply = remote.execute("/usr/local/sbin/vlockctl add-peer", addBody, 120)
                if (addReply.exitCode != 0) {
                    val recovery = serverStatus(remote)
                    requireActive(recovery)
                    if (!hasBoundPeer(recovery, request.deviceName, request.clientPublicKeyHex)) {
                        throw ProvisionFailure(ProvisionError.ENROLL_FAILED)
                    }
                } else {
                    requireJson(addReply, ProvisionError.ENROLL_FAILED)
                }
            }
            // Reading status again confirms the binding whichever branch ran above.
            val bound = serverStatus(remote)
            requireActive(bound)
            if (!hasBoundPeer(bound, request.deviceName, request.clientPublicKeyHex)) {
                throw ProvisionFailure(ProvisionError.ENROLL_FAILED)
            }
            val profileBody = JSONObject()
                .put("name", request.deviceName)
                .toString()
                .toByteArray(Charsets.UTF_8)
            // The reply buffer is zeroed once parseRemoteProfile returns or throws.
            val profileReply = remote.execute("/usr/local/sbin/vlockctl profile", profileBody)
            val profile = try {
                parseRemoteProfile(
                    requireJson(profileReply, ProvisionError.PROFILE_INVALID),
                    request.target,
                    bound,
                    request.deviceName,
                )
            } finally {
                profileReply.output.fill(0)
            }
            onProgress(ProvisionStage.COMPLETE)
            ProvisionResult.Ready(profile)
        } finally {
            // Best-effort removal of the uploaded files and the temporary directory.
            runCatching {
                // Runs inside runCatching with a 10-second timeout, so a cleanup failure never
                // replaces the setup result or its exception.
                remote.execute(
                    "rm -f -- ${shellQuote("$directory/package.tar")} " +
                        shellQuote("$directory/install-welberia.py") +
                        "; rmdir -- ${shellQuote(directory)}",
                    timeoutSeconds = 10,
                )
            }
        }
    }

    // Reads server state only. peerPresent matches by device name alone, whereas revoke also checks
    // the key.
    override suspend fun status(
        target: SshTarget,
        password: CharArray,
        pinnedFingerprint: String,
        deviceName: String,
    ): ManagementResult = if (!realOperationsEnabled()) {
        password.fill('\u0000')
        ManagementResult.Failed(ProvisionError.VISUAL_REVIEW_DISABLED)
    } else perform(
        target,
        password,
        pinnedFingerprint,
        { ManagementResult.Failed(it) },
        { ManagementResult.NeedsHostTrust(target, it) },
    ) { remote ->
        validateName(deviceName)
        // validateName has already run above, so a bad name fails before any network use.
        remote.connect(target, pinnedFingerprint, protectSocket)
        remote.authenticate(target.user, password.copyOf())
        val status = serverStatus(remote)
        val peers = status.getJSONArray("peers")
        // active falls back to false when absent. A missing generation makes getLong throw, which
        // becomes OPERATION_FAILED.
        ManagementResult.Status(
            active = status.optBoolean("active", false),
            generation = status.getLong("generation"),
            peerPresent = (0 until peers.length()).any {
                peers.getJSONObject(it).getString("name") == deviceName
            },
        )
    }

    override suspend fun revoke(
        target: SshTarget,
        password: CharArray,
        pinnedFingerprint: String,
        deviceName: String,
        expectedClientPublicKeyHex: String,
    ): ManagementResult = if (!realOperationsEnabled()) {
        password.fill('\u0000')
        ManagementResult.Failed(ProvisionError.VISUAL_REVIEW_DISABLED)
    } else perform(
        target,
        password,
        pinnedFingerprint,
        { ManagementResult.Failed(it) },
        { ManagementResult.NeedsHostTrust(target, it) },
    ) { remote ->
        validateName(deviceName)
        remote.connect(target, pinnedFingerprint, protectSocket)
        remote.authenticate(target.user, password.copyOf())
        // Removal goes ahead only when the server shows this name bound to the expected key, so a
        // same-named peer with another key is left in place. The format check short-circuits
        // before any status call.
        if (!expectedClientPublicKeyHex.matches(Regex("[0-9A-Fa-f]{64}")) ||
            !hasBoundPeer(serverStatus(remote), deviceName, expectedClientPublicKeyHex)) {
            throw ProvisionFailure(ProvisionError.ENROLL_FAILED)
        }
        val body = JSONObject().put("name", deviceName).toString().toByteArray(Charsets.UTF_8)
        requireJson(
            remote.execute("/usr/local/sbin/vlockctl remove-peer", body),
            ProvisionError.ENROLL_FAILED,
        )
        // Even after remove-peer succeeds, any peer still listed under this name counts as a
        // failure.
        val after = serverStatus(remote).getJSONArray("peers")
        if ((0 until after.length()).any {
                after.getJSONObject(it).getString("name") == deviceName
            }
        ) {
            throw ProvisionFailure(ProvisionError.ENROLL_FAILED)
        }
        ManagementResult.Revoked
    }

    // Bridges the blocking body into a coroutine and delivers exactly one result. That result is
    // the worker's, CANCELLED after cancellation, or BUSY when another operation holds the active
    // slot. The delivered flag settles the race between the worker and cancellation.
    private suspend fun <T> perform(
        target: SshTarget,
        password: CharArray,
        pinnedFingerprint: String?,
        failed: (ProvisionError) -> T,
        trustRequired: (String) -> T,
        operation: (RemoteConnection) -> T,
    ): T = suspendCancellableCoroutine { continuation ->
        val activeOperation = Operation(password)
        // Zeroes the password and detaches and closes the connection. It clears the active slot
        // only if the slot still points at this operation, so a newer operation is not evicted.
        fun releaseOperation() {
            password.fill('\u0000')
            runCatching { activeOperation.connection.getAndSet(null)?.close() }
            active.compareAndSet(activeOperation, null)
        }
        val deliver: (T) -> Unit = { result ->
            if (activeOperation.delivered.compareAndSet(false, true) &&
                continuation.isActive
            ) {
                continuation.resume(result)
            }
        }
        // cancel invokes this callback at most once, because getAndSet clears it.
        activeOperation.onCancel.set { deliver(failed(ProvisionError.CANCELLED)) }
        // On the busy path this operation is never published, so cancel cannot reach it. It fails
        // at once, and the password is still zeroed.
        if (!active.compareAndSet(null, activeOperation)) {
            password.fill('\u0000')
            continuation.resume(failed(ProvisionError.BUSY))
            return@suspendCancellableCoroutine
        }
        // Coroutine cancellation marks the operation cancelled, closes any connection, interrupts
        // the task and delivers CANCELLED. The delivered flag then drops the worker's later
        // result.
        continuation.invokeOnCancellation {
            activeOperation.cancel()
            active.compareAndSet(activeOperation, null)
        }
        try {
            val task = executor.submit {
                try {
                    val result = try {
                        target.validate()
                        // The password must be 1 to 4096 characters long.
                        if (password.isEmpty() || password.size > 4096) {
                            throw ProvisionFailure(ProvisionError.INVALID_INPUT)
                        }
                        // A pin must be SHA256: followed by 43 base64 characters. Null means no
                        // pin.
                        if (pinnedFingerprint != null &&
                            !pinnedFingerprint.matches(Regex("SHA256:[A-Za-z0-9+/]{43}"))
                        ) {
                            throw ProvisionFailure(ProvisionError.INVALID_INPUT)
                        }
                        // Catches a cancellation that arrived before any connection existed, when
                        // Operation.cancel had nothing to close.
                        if (activeOperation.cancelled.get()) {
                            throw ProvisionFailure(ProvisionError.CANCELLED)
                        }
                        // The connection is published before the second check. A cancel racing
                        // with creation therefore either finds the connection and closes it, or is
                        // seen by this check.
                        connections.create().also {
                            activeOperation.connection.set(it)
                            if (activeOperation.cancelled.get()) {
                                it.close()
                                throw ProvisionFailure(ProvisionError.CANCELLED)
                            }
                        }.use(operation)
                    } catch (required: HostTrustRequired) {
                        trustRequired(required.fingerprint)
                    } catch (failure: ProvisionFailure) {
                        failed(failure.code)
                    } catch (_: Exception) {
                        // Any other exception, including I/O aborted by a close from cancel,
                        // becomes CANCELLED if the cancel flag is set, and OPERATION_FAILED
                        // otherwise.
                        failed(
                            when {
                                activeOperation.cancelled.get() -> ProvisionError.CANCELLED
                                else -> ProvisionError.OPERATION_FAILED
                            },
                        )
                    }
                    // Cleanup runs before delivery, so the active slot is already free when the
                    // caller resumes.
                    releaseOperation()
                    deliver(result)
                } catch (error: Throwable) {
                    // Throwables that escape the inner catches still trigger cleanup before they
                    // propagate into the Future.
                    releaseOperation()
                    throw error
                }
            }
            // The future is stored so Operation.cancel can interrupt the task. The recheck covers
            // a cancel that ran before the future was set.
            activeOperation.future.set(task)
            if (activeOperation.cancelled.get()) {
                task.cancel(true)
            }
        } catch (_: Exception) {
            // submit throws once close has shut the executor down. The operation is then released
            // and reported as CANCELLED.
            password.fill('\u0000')
            active.compareAndSet(activeOperation, null)
            deliver(failed(ProvisionError.CANCELLED))
        }
    }

    override fun cancel() {
        // Empties the slot and cancels whatever was in it. The worker's later compareAndSet then
        // finds the slot already cleared.
        active.getAndSet(null)?.cancel()
    }

    override fun close() {
        cancel()
        // shutdownNow interrupts a running body. Later perform calls end in CANCELLED because
        // submit is rejected.
        executor.shutdownNow()
    }

    // State shared between the calling coroutine, the worker thread and cancel. Every field is
    // atomic because these run on different threads.
    private class Operation(val password: CharArray) {
        val cancelled = AtomicBoolean(false)
        val delivered = AtomicBoolean(false)
        val onCancel = AtomicReference<(() -> Unit)?>()
        val connection = AtomicReference<RemoteConnection?>()
        val future = AtomicReference<Future<*>?>()

        /**
         * The order matters. The flag is set first so the worker's checks see it, then the
         * password is zeroed, the connection is closed to unblock I/O and the task is interrupted.
         * The CANCELLED result is delivered last, and only once.
         */
        fun cancel() {
            cancelled.set(true)
            password.fill('\u0000')
            runCatching { connection.get()?.close() }
            future.get()?.cancel(true)
            onCancel.getAndSet(null)?.invoke()
        }
    }
}
