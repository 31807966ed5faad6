package app.welberia.client.service.provision

import app.welberia.client.model.StrictJson
import app.welberia.client.provision.ProvisionError
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.security.MessageDigest
import android.content.Context
import app.welberia.client.provision.ProvisionFailure
import app.welberia.client.provision.RemoteConnection
import app.welberia.client.provision.RemoteConnectionFactory
import app.welberia.client.provision.SshTarget
import app.welberia.client.provision.SshjConnection
import app.welberia.client.provision.requireReply
import app.welberia.client.provision.shellQuote
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal fun isCanonicalIpv4(value: String): Boolean {
    val parts = value.split('.')
    return parts.size == 4 && parts.all { part ->
        val octet = part.toIntOrNull()
        octet != null && octet in 0..255 && part == octet.toString()
    }
}

internal fun validDiscoverySubnet(value: String): Boolean {
    if (!value.endsWith("/24")) return false
    val parts = value.removeSuffix("/24").split('.')
    if (parts.size != 4 || parts.any { part ->
            val octet = part.toIntOrNull()
            octet == null || octet !in 0..255 || part != octet.toString()
        } || parts[3] != "0") {
        return false
    }
    val first = parts[0].toInt()
    val second = parts[1].toInt()
    return first == 10 || first == 172 && second in 16..31 || first == 192 && second == 168
}

internal fun JsonObject.stringValue(name: String): String? =
    (get(name) as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.asString

internal fun JsonObject.booleanValue(name: String): Boolean? =
    (get(name) as? JsonPrimitive)?.takeIf(JsonPrimitive::isBoolean)?.asBoolean

internal fun JsonObject.longValue(name: String): Long? {
    val primitive = get(name) as? JsonPrimitive ?: return null
    if (!primitive.isNumber || !Regex("0|[1-9][0-9]*").matches(primitive.toString())) return null
    return runCatching { primitive.asLong }.getOrNull()
}

fun managedNodeSha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

fun managedNodeDependencyError(output: ByteArray): ProvisionError {
    if (output.size !in 2..2048) return ProvisionError.DEPENDENCY_FAILED
    val source = output.toString(Charsets.UTF_8)
    val json = try {
        StrictJson.parse(source, 2048)
    } catch (e: Exception) {
        return ProvisionError.DEPENDENCY_FAILED
    }
    if (json.keySet() != setOf("format", "error") ||
        json.stringValue("format") != "welberia-managed-node-dependencies-v1"
    ) {
        return ProvisionError.DEPENDENCY_FAILED
    }
    return when (json.stringValue("error")) {
        "bootstrap_install_failed" -> ProvisionError.BOOTSTRAP_INSTALL_FAILED
        "bootstrap_update_failed" -> ProvisionError.BOOTSTRAP_UPDATE_FAILED
        "bootstrap_host_unsupported" -> ProvisionError.BOOTSTRAP_HOST_UNSUPPORTED
        "bootstrap_manager_missing" -> ProvisionError.BOOTSTRAP_MANAGER_MISSING
        "bootstrap_timeout" -> ProvisionError.BOOTSTRAP_TIMEOUT
        "bootstrap_verification_failed" -> ProvisionError.BOOTSTRAP_VERIFICATION_FAILED
        else -> ProvisionError.DEPENDENCY_FAILED
    }
}

/**
 * ManagedNodeRemote over SSH: each operation takes a fresh connection from connections, and only
 * one connection may hold the active slot at a time. cancel() sets the cancelled flag, which the
 * operations check after each blocking step, and closes the connection in the slot to unblock I/O.
 */
class AndroidManagedNodeRemote(
    internal val packages: NodePackageSource,
    internal val protectSocket: (Socket) -> Boolean = { true },
    internal val connections: RemoteConnectionFactory = RemoteConnectionFactory { SshjConnection() },
) : ManagedNodeRemote {
    constructor(context: Context, protectSocket: (Socket) -> Boolean = { true }) : this(
        AndroidNodePackage(context.applicationContext),
        protectSocket,
    )

    internal val cancelled = AtomicBoolean(false)
    internal val active = AtomicReference<RemoteConnection?>(null)

    /**
     * The release of the bundled package, read and verified on each access.
     */
    override val releaseId: String
        get() = packages.load().also(::verifyPackage).releaseId

    override suspend fun discover(target: SshTarget, password: CharArray, fingerprint: String): ManagedNodeDiscovery =
        withContext(Dispatchers.IO) { discoverNode(target, fingerprint, this@AndroidManagedNodeRemote, password) }

    override suspend fun open(target: SshTarget, password: CharArray, fingerprint: String?): ManagedNodeChannel =
        withContext(Dispatchers.IO) { openChannel(target, this@AndroidManagedNodeRemote, fingerprint, password) }

    override fun cancel() {
        cancelled.set(true)
        runCatching { active.get()?.close() }
    }

    /**
     * The release id must be 64 lowercase hex digits, and both files must be non-empty and match
     * their hashes; otherwise PACKAGE_INVALID.
     */
    internal fun verifyPackage(value: NodePackage) {
        if (!Regex("[0-9a-f]{64}").matches(value.releaseId) || value.archive.isEmpty() || value.installer.isEmpty() ||
            managedNodeSha256(value.archive) != value.archiveHash ||
            managedNodeSha256(value.installer) != value.installerHash
        ) {
            throw ProvisionFailure(ProvisionError.PACKAGE_INVALID)
        }
    }

    /*
     * Runs a one-shot discovery on a managed node over SSH, taking the remote's single
     * active-connection slot for the call. It connects, authenticates and pipes a JSON discover
     * request into a Python helper on the node. The reply is size-checked and parsed strictly, then
     * turned into a ProvisionFailure or a ManagedNodeDiscovery according to its exit code and exact
     * key set. Cancellation arrives through a Job hook that calls remote.cancel() and through the
     * shared cancelled flag, which is checked after each blocking step.
     */
    private suspend fun CoroutineScope.discoverNode(
        target: SshTarget,
        fingerprint: String,
        remote: AndroidManagedNodeRemote,
        password: CharArray,
    ): ManagedNodeDiscovery {
        coroutineContext.ensureActive()
        // Cancelled by the finally block at the end.
        val cancellation = abortOnCancellation(remote)
        var connection: RemoteConnection? = null
        var request: ByteArray? = null
        var body: ByteArray? = null
        var output: ByteArray? = null
        try {
            target.validate()
            // Accepts only "SHA256:" followed by exactly 43 base64 characters, the unpadded length of
            // a SHA-256 digest; anything else fails as INVALID_INPUT before any network work.
            if (!fingerprint.matches(Regex("SHA256:[A-Za-z0-9+/]{43}"))) {
                throw ProvisionFailure(ProvisionError.INVALID_INPUT)
            }
            // Clears a flag left over from an earlier session so that it cannot abort this one.
            remote.cancelled.set(false)
            val created = remote.connections.create()
            // Only one connection may be active per remote; if another call already holds the slot,
            // the new connection is closed and the call fails with BUSY.
            if (!remote.active.compareAndSet(null, created)) {
                created.close()
                throw ProvisionFailure(ProvisionError.BUSY)
            }
            connection = created
            // Checked again after the slot is taken, so a cancel that arrived between the reset and
            // the claim is not lost.
            if (remote.cancelled.get()) {
                throw ProvisionFailure(ProvisionError.CANCELLED)
            }
            created.connect(
                target = target,
                pinnedFingerprint = fingerprint,
                protectSocket = remote.protectSocket,
            )
            // authenticate receives a copy that is zeroed as soon as it returns or throws; the
            // caller's array is zeroed separately in the finally block.
            val guardedPassword = password.copyOf()
            try {
                created.authenticate(target.user, guardedPassword)
            } finally {
                guardedPassword.fill('\u0000')
            }
            coroutineContext.ensureActive()
            if (remote.cancelled.get()) {
                throw ProvisionFailure(ProvisionError.CANCELLED)
            }
            request = "{\"action\":\"discover\"}".encodeToByteArray()
            // The remote command runs the first stdin line as Python, so HELPER_FIRST_LINE comes first
            // and the JSON request follows it, ending in a newline.
            body = HELPER_FIRST_LINE + request + byteArrayOf('\n'.code.toByte())
            val result = created.execute(
                command = "/usr/bin/python3 -I -c 'import sys;exec(sys.stdin.buffer.readline())'",
                input = body,
                timeoutSeconds = 10,
            )
            output = result.output
            coroutineContext.ensureActive()
            if (remote.cancelled.get()) {
                throw ProvisionFailure(ProvisionError.CANCELLED)
            }
            // Rejects replies shorter than 2 bytes (the size of "{}") or longer than 32768 bytes
            // before decoding.
            if (result.output.size !in 2..32768) {
                throw ProvisionFailure(ProvisionError.DISCOVERY_FAILED)
            }
            val answer = try {
                StrictJson.parse(
                    result.output.decodeToString(),
                    maxBytes = 32768,
                )
            } catch (_: Exception) {
                throw ProvisionFailure(ProvisionError.DISCOVERY_FAILED)
            }
            // Exit codes 33, 34 and 32 map to fixed errors; any other non-zero code falls through and
            // fails below as DISCOVERY_FAILED.
            when (result.exitCode) {
                33 -> {
                    if (answer.keySet() == setOf("format", "error") &&
                        answer.stringValue("format") == "welberia-managed-node-discovery-v1" &&
                        answer.stringValue("error") in DISCOVERY_ERRORS
                    ) {
                        throw ProvisionFailure(ProvisionError.DISCOVERY_FAILED)
                    }
                    throw ProvisionFailure(ProvisionError.DISCOVERY_FAILED)
                }
                34 -> throw ProvisionFailure(managedNodeDependencyError(result.output))
                32 -> throw ProvisionFailure(ProvisionError.UNSUPPORTED_SERVER)
            }
            // A success reply must have exactly the keys in DISCOVERY_KEYS and the expected format
            // tag; an extra or missing key fails the call.
            if (
                result.exitCode != 0 ||
                answer.keySet() != DISCOVERY_KEYS ||
                answer.stringValue("format") != "welberia-managed-node-discovery-v1"
            ) {
                throw ProvisionFailure(ProvisionError.DISCOVERY_FAILED)
            }
            val ipv4 = answer.stringValue("external_ipv4") ?: throw ProvisionFailure(ProvisionError.DISCOVERY_FAILED)
            if (!isCanonicalIpv4(ipv4)) throw ProvisionFailure(ProvisionError.DISCOVERY_FAILED)
            val egress = answer.stringValue("egress") ?: throw ProvisionFailure(ProvisionError.DISCOVERY_FAILED)
            // The port must be in 1..65535: 51820 passes, while 0 or 70000 fail.
            val port = answer.longValue("vpn_port")?.takeIf { it in 1L..65535L }?.toInt()
                ?: throw ProvisionFailure(ProvisionError.DISCOVERY_FAILED)
            val subnet = answer.stringValue("subnet") ?: throw ProvisionFailure(ProvisionError.DISCOVERY_FAILED)
            if (!egress.matches(Regex("[A-Za-z0-9_.-]{1,15}")) ||
                egress in setOf("lo", "vlocksvc0") ||
                !validDiscoverySubnet(subnet)
            ) {
                throw ProvisionFailure(ProvisionError.DISCOVERY_FAILED)
            }
            return ManagedNodeDiscovery(
                externalIpv4 = ipv4,
                egress = egress,
                vpnPort = port,
                subnet = subnet,
            )
        } finally {
            // Runs on every path, so the request, the body and the reply bytes are wiped, and the
            // caller's password array is zeroed as well.
            request?.fill(0)
            body?.fill(0)
            output?.fill(0)
            password.fill('\u0000')
            cancellation.cancel()
            connection?.let { closing ->
                runCatching { closing.close() }
                // Frees the slot only if it still holds this connection, so a slot taken by another
                // call is left alone.
                remote.active.compareAndSet(closing, null)
            }
        }
    }

    /**
     * Aborts the remote session when the calling coroutine is cancelled: the returned child is cancelled
     * with it at once (while the caller's I/O still blocks); the caller cancels it when done.
     */
    private fun CoroutineScope.abortOnCancellation(remote: AndroidManagedNodeRemote): Job {
        val scopeJob = coroutineContext.job
        return launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                awaitCancellation()
            } finally {
                if (scopeJob.isCancelled) remote.cancel()
            }
        }
    }

    /*
     * Opens an authenticated SSH channel to a managed node, having first loaded and verified the
     * package set, and returns it as a NodeChannel along with those packages and the shared active
     * slot. On success the slot stays taken and the channel owns the connection. On any failure the
     * connection is closed and the slot released. On every path the cancellation hook is disposed and
     * the caller's password is zeroed.
     */
    private suspend fun CoroutineScope.openChannel(
        target: SshTarget,
        remote: AndroidManagedNodeRemote,
        fingerprint: String?,
        password: CharArray,
    ): NodeChannel {
        coroutineContext.ensureActive()
        // Cancelled by the finally block at the end.
        val cancellation = abortOnCancellation(remote)
        try {
            target.validate()
            remote.cancelled.set(false)
            val packages = remote.packages.load()
            // Packages are loaded and verified before any connection is created, so a rejected package
            // set never takes the slot.
            remote.verifyPackage(packages)
            coroutineContext.ensureActive()
            if (remote.cancelled.get()) throw ProvisionFailure(ProvisionError.CANCELLED)
            val created = remote.connections.create()
            if (!remote.active.compareAndSet(null, created)) {
                created.close()
                throw ProvisionFailure(ProvisionError.BUSY)
            }
            try {
                if (remote.cancelled.get()) throw ProvisionFailure(ProvisionError.CANCELLED)
                created.connect(
                    target = target,
                    pinnedFingerprint = fingerprint,
                    protectSocket = remote.protectSocket,
                )
                // A null fingerprint still reaches connect but always ends here as HOST_KEY_CHANGED,
                // so no channel is returned without an expected host key.
                if (fingerprint == null) throw ProvisionFailure(ProvisionError.HOST_KEY_CHANGED)
                val guardedPassword = password.copyOf()
                try {
                    created.authenticate(target.user, guardedPassword)
                } finally {
                    guardedPassword.fill('\u0000')
                }
                coroutineContext.ensureActive()
                if (remote.cancelled.get()) throw ProvisionFailure(ProvisionError.CANCELLED)
                return NodeChannel(
                    connection = created,
                    packages = packages,
                    active = remote.active,
                )
            } catch (error: Throwable) {
                runCatching { created.close() }
                remote.active.compareAndSet(created, null)
                // If the coroutine was cancelled, this throws CancellationException instead of the
                // original error.
                coroutineContext.ensureActive()
                throw error
            }
        } finally {
            cancellation.cancel()
            password.fill('\u0000')
        }
    }

    /**
     * An authenticated connection to the node that owns the active slot until close. prepare
     * uploads the archive and the installer into a private temporary directory and runs the
     * installer's prepare step; activate uploads the installer again and runs its activate step.
     * The node parameters and secrets go to the installer on standard input, and it answers with
     * the node id and the node's server public key.
     */
    internal class NodeChannel(
        private val connection: RemoteConnection,
        private val packages: NodePackage,
        private val active: AtomicReference<RemoteConnection?>,
    ) : ManagedNodeChannel {
        override suspend fun prepare(pending: ManagedNodePending): ManagedNodePublic = install("prepare", pending)

        override suspend fun activate(pending: ManagedNodePending): ManagedNodePublic = install("activate", pending)

        private suspend fun install(step: String, pending: ManagedNodePending): ManagedNodePublic = withContext(Dispatchers.IO) {
            if (pending.releaseId != packages.releaseId) throw ProvisionFailure(ProvisionError.PACKAGE_INVALID)
            val prefix = "/run/welberia-node-"
            val directory = requireReply(
                connection.execute("umask 077; mktemp -d $prefix" + "XXXXXXXXXXXX"),
                ProvisionError.INSTALL_FAILED,
            ).toString(Charsets.UTF_8).trim()
            if (!directory.matches(Regex("$prefix[A-Za-z0-9]{12}"))) throw ProvisionFailure(ProvisionError.INSTALL_FAILED)
            try {
                val archivePath = "$directory/package.tar"
                val installerPath = "$directory/install-managed-node.py"
                if (connection.upload(installerPath, packages.installer.inputStream(), 256 * 1024L) != packages.installerHash ||
                    step == "prepare" &&
                    connection.upload(archivePath, packages.archive.inputStream(), 16 * 1024 * 1024L) != packages.archiveHash
                ) {
                    throw ProvisionFailure(ProvisionError.PACKAGE_INVALID)
                }
                val request = JsonObject().apply {
                    addProperty("format", "welberia-managed-node-v1")
                    addProperty("release", pending.releaseId)
                    addProperty("operation_id", pending.operationId)
                    addProperty("node_id", pending.nodeId)
                    addProperty("agent_origin", pending.draft.agentOrigin)
                    addProperty("agent_token", pending.agentToken)
                    addProperty("signing_key", pending.signingKey)
                    addProperty("header_protection_key", pending.headerProtectionKey)
                    addProperty("endpoint", pending.draft.endpoint)
                    addProperty("vpn_port", pending.draft.vpnPort)
                    addProperty("egress", pending.draft.egress)
                    addProperty("subnet", pending.draft.subnet)
                    pending.serverPublicKey?.let { addProperty("server_public_key", it) }
                }.toString().encodeToByteArray()
                val command = "/usr/bin/python3 -I ${shellQuote(installerPath)} $step" +
                    if (step == "prepare") " --archive ${shellQuote(archivePath)}" else ""
                val reply = try {
                    connection.execute(command, request, if (step == "prepare") 600 else 120)
                } finally {
                    request.fill(0)
                }
                try {
                    when (reply.exitCode) {
                        0 -> Unit
                        32 -> throw ProvisionFailure(ProvisionError.UNSUPPORTED_SERVER)
                        34 -> throw ProvisionFailure(managedNodeDependencyError(reply.output))
                        else -> throw ProvisionFailure(ProvisionError.INSTALL_FAILED)
                    }
                    val answer = try {
                        StrictJson.parse(reply.output.decodeToString(), 4096)
                    } catch (_: Exception) {
                        throw ProvisionFailure(ProvisionError.INSTALL_FAILED)
                    }
                    if (answer.keySet() != setOf("format", "node_id", "server_public_key") ||
                        answer.stringValue("format") != "welberia-managed-node-v1"
                    ) {
                        throw ProvisionFailure(ProvisionError.INSTALL_FAILED)
                    }
                    ManagedNodePublic(
                        answer.stringValue("node_id") ?: throw ProvisionFailure(ProvisionError.INSTALL_FAILED),
                        answer.stringValue("server_public_key") ?: throw ProvisionFailure(ProvisionError.INSTALL_FAILED),
                    )
                } finally {
                    reply.output.fill(0)
                }
            } finally {
                // Best effort: a failed cleanup never replaces the result or its exception.
                runCatching { connection.execute("rm -rf -- ${shellQuote(directory)}", timeoutSeconds = 10) }
            }
        }

        /**
         * Closes the connection and frees the slot only if it still holds this connection.
         */
        override fun close() {
            runCatching { connection.close() }
            active.compareAndSet(connection, null)
        }
    }

    companion object {
        /**
         * Python source of the discovery helper. It answers on stdout with one JSON object: exit 0
         * with DISCOVERY_KEYS, exit 33 with format and one of DISCOVERY_ERRORS, exit 32 when the
         * host is not root on Ubuntu 24.04 amd64. The port is the first of 51820..51829 that a UDP
         * socket can bind, and the subnet the first 10.77.N.0/24 that no local address or route
         * overlaps.
         */
        private val DISCOVERY_HELPER = """
            import ipaddress,json,os,socket,subprocess,sys
            FORMAT='welberia-managed-node-discovery-v1'
            def reply(code,value):
                sys.stdout.write(json.dumps(value,separators=(',',':')));sys.stdout.flush();os._exit(code)
            def fail(error):
                reply(33,{'format':FORMAT,'error':error})
            def ip(*args):
                return json.loads(subprocess.run(['ip','-j','-4']+list(args),stdout=subprocess.PIPE,stderr=subprocess.DEVNULL,timeout=5,check=True).stdout or b'[]')
            def network(value):
                try:return ipaddress.ip_network(value,strict=False)
                except ValueError:return None
            def free(port):
                probe=socket.socket(socket.AF_INET,socket.SOCK_DGRAM)
                try:probe.bind(('0.0.0.0',port));return True
                except OSError:return False
                finally:probe.close()
            try:request=json.loads(sys.stdin.buffer.readline())
            except ValueError:request=None
            if request!={'action':'discover'}:fail('invalid_request')
            release={}
            try:
                with open('/etc/os-release') as f:
                    for line in f:
                        key,_,value=line.strip().partition('=');release[key]=value.strip('"')
            except OSError:pass
            if os.geteuid()!=0 or os.uname().machine!='x86_64' or release.get('ID')!='ubuntu' or release.get('VERSION_ID')!='24.04':
                reply(32,{'format':FORMAT,'error':'unsupported_server'})
            try:
                route=ip('route','get','1.1.1.1')[0];egress=route['dev'];external=route['prefsrc']
            except Exception:
                fail('egress_unavailable')
            port=next((p for p in range(51820,51830) if free(p)),None)
            if port is None:fail('vpn_port_unavailable')
            try:
                used=[network(a['local']+'/'+str(a['prefixlen'])) for link in ip('addr','show') for a in link.get('addr_info',[])]
                used+=[network(r['dst']) for r in ip('route','show','table','all') if r.get('dst') not in (None,'default')]
            except Exception:
                fail('subnet_unavailable')
            candidates=(ipaddress.ip_network('10.77.%d.0/24'%n) for n in range(256))
            subnet=next((c for c in candidates if not any(u is not None and u.overlaps(c) for u in used)),None)
            if subnet is None:fail('subnet_unavailable')
            reply(0,{'format':FORMAT,'external_ipv4':external,'egress':egress,'vpn_port':port,'subnet':str(subnet)})
        """.trimIndent()

        /**
         * The first stdin line, which the remote command runs as Python: the helper as one string
         * literal handed to exec, ending in a newline so the JSON request follows on the next line.
         */
        internal val HELPER_FIRST_LINE: ByteArray =
            ("exec('" + DISCOVERY_HELPER.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n") + "')\n")
                .encodeToByteArray()

        internal val DISCOVERY_KEYS = setOf("format", "external_ipv4", "egress", "vpn_port", "subnet")

        internal val DISCOVERY_ERRORS = setOf("invalid_request", "egress_unavailable", "vpn_port_unavailable", "subnet_unavailable")
    }
}
