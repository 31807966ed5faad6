/*
 * Runs a one-shot discovery on a managed node over SSH, taking the remote's single
 * active-connection slot for the call. It connects, authenticates and pipes a JSON discover
 * request into a Python helper on the node. The reply is size-checked and parsed strictly, then
 * turned into a ProvisionFailure or a ManagedNodeDiscovery according to its exit code and exact
 * key set. Cancellation arrives through a Job hook that calls remote.cancel() and through the
 * shared cancelled flag, which is checked after each blocking step.
 */
package app.welberia.client.service.provision

import app.welberia.client.model.StrictJson
import app.welberia.client.provision.ProvisionError
import app.welberia.client.provision.ProvisionFailure
import app.welberia.client.provision.RemoteConnection
import app.welberia.client.provision.SshTarget
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.discoverNode(
    target: SshTarget,
    fingerprint: String,
    remote: AndroidManagedNodeRemote,
    password: CharArray,
): ManagedNodeDiscovery {
    coroutineContext.ensureActive()
    // Abort the remote session when the calling coroutine is cancelled.
    val cancellation = coroutineContext[Job]?.invokeOnCompletion(
        onCancelling = true,
        invokeImmediately = false,
    ) { cause ->
        if (cause is CancellationException) {
            remote.cancel()
        }
    }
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
            expectedFingerprint = fingerprint,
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
        body = AndroidManagedNodeRemote.HELPER_FIRST_LINE + request + byteArrayOf('\n'.code.toByte())
        val result = created.execute(
            command = "/usr/bin/python3 -I -c 'import sys;exec(sys.stdin.buffer.readline())'",
            stdin = body,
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
        val object_ = try {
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
                val keys = object_.keySet()
                if (keys == setOf("format", "error") &&
                    object_.stringValue("format") == "welberia-managed-node-discovery-v1" &&
                    object_.stringValue("error") in AndroidManagedNodeRemote.DISCOVERY_ERRORS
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
            object_.keySet() != AndroidManagedNodeRemote.DISCOVERY_KEYS ||
            object_.stringValue("format") != "welberia-managed-node-discovery-v1"
        ) {
            throw ProvisionFailure(ProvisionError.DISCOVERY_FAILED)
        }
        val ipv4 = object_.stringValue("external_ipv4") ?: throw ProvisionFailure(ProvisionError.DISCOVERY_FAILED)
        if (!isCanonicalIpv4(ipv4)) throw ProvisionFailure(ProvisionError.DISCOVERY_FAILED)
        val egress = object_.stringValue("egress") ?: throw ProvisionFailure(ProvisionError.DISCOVERY_FAILED)
        // The port must be in 1..65535: 51820 passes, while 0 or 70000 fail.
        val port = object_.longValue("vpn_port")?.takeIf { it in 1L..65535L }?.toInt()
            ?: throw ProvisionFailure(ProvisionError.DISCOVERY_FAILED)
        val subnet = object_.stringValue("subnet") ?: throw ProvisionFailure(ProvisionError.DISCOVERY_FAILED)
        if (!egress.matches(Regex("[A-Za-z0-9_.-]{1,15}")) ||
            egress in setOf("lo", "vlocksvc0") ||
            !validDiscoverySubnet(subnet)
        ) {
            throw ProvisionFailure(ProvisionError.DISCOVERY_FAILED)
        }
        return ManagedNodeDiscovery(
            externalIpv4 = ipv4,
            egressInterface = egress,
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
        cancellation?.dispose()
        connection?.let { closing ->
            runCatching { closing.close() }
            // Frees the slot only if it still holds this connection, so a slot taken by another
            // call is left alone.
            remote.active.compareAndSet(closing, null)
        }
    }
}
