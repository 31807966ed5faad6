/*
 * Runs a one-shot TLS listener on a LAN address through which another device hands over a VPN
 * profile. `start` checks preconditions, creates an ephemeral TLS identity and a pending
 * enrollment, and binds the listener. It then returns an invitation carrying host, port,
 * certificate hash and a random token, and launches `serve` plus a 120 second timer. `serve`
 * accepts connections until one claims the invitation gate, trades the pending identity for the
 * remote profile, waits for the offer to be accepted and commits it. Closing, expiry and failure
 * all end in `cleanup`, which completes `finished`, and `onResult` reports one result.
 */
package app.welberia.client.pairing

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import app.welberia.client.model.PendingEnrollment
import app.welberia.client.model.ProfileValidator
import app.welberia.client.model.WelbeRiaProfile
import app.welberia.client.storage.ProfileStore
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Single use: `started` never returns to false, so a second `start` on the same instance fails
 * with BUSY.
 */
class LocalPairingServer(context: Context) : Closeable {

    private val applicationContext = context.applicationContext
    private val store = ProfileStore.get(applicationContext)
    /**
     * The supervisor job keeps the timer and `serve` coroutines independent, and one
     * `scope.cancel()` stops whichever is still running.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val started = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)
    internal val expired = AtomicBoolean(false)
    /**
     * 0 means undecided, 1 means committed by `serve`, and 2 means `close` came first; whichever
     * compare-and-set runs first decides, so a late close cannot undo a commit.
     */
    private val commit = AtomicInteger(0)
    /**
     * Completes with the result of `cleanup`; later `complete` calls are ignored, so the first
     * path to finish decides the value.
     */
    private val finished = CompletableDeferred<Boolean>()

    @Volatile private var tlsIdentity: EphemeralTlsIdentity? = null
    @Volatile private var listener: SSLServerSocket? = null
    @Volatile private var activeSocket: SSLSocket? = null
    @Volatile private var pending: PendingEnrollment? = null
    @Volatile private var gate: InvitationGate? = null
    @Volatile private var offer: PairingOffer? = null

    /**
     * Written in `start` before `serve` is launched, so the launched coroutine sees the value.
     */
    private var deadline = 0L

    suspend fun start(
        lanIpv4: String,
        deviceName: String,
        vpnDisconnected: () -> Boolean,
        onOffer: (PairingOffer) -> Unit,
        onResult: (PairingResult) -> Unit,
    ): PairingInvitation = try {
        withContext(Dispatchers.IO) {
            // The lambda throws a `PairingFailure` itself, so a failed check throws that instead
            // of an `IllegalStateException`.
            check(!closed.get() && started.compareAndSet(false, true)) { throw PairingFailure(PairingError.BUSY) }
            // Pairing needs both the caller's view and the `ConnectivityManager` scan to show no
            // VPN; this combined check is what `serve` polls.
            val safeVpnDisconnected = { vpnDisconnected() && noSystemVpn() }
            try {
                check(safeVpnDisconnected()) { throw PairingFailure(PairingError.VPN_ACTIVE) }
                ProfileValidator.text(deviceName, 80)
                val host = InetAddress.getByAddress(PairingCodec.addressBytes(lanIpv4))
                val nic = NetworkInterface.getByInetAddress(host)
                // `getByInetAddress` returns null when no local interface owns the address, so
                // only an up, non-loopback local address is accepted.
                check(nic != null && nic.isUp && !nic.isLoopback) { throw PairingFailure(PairingError.INVALID_INVITATION) }

                tlsIdentity = EphemeralTlsIdentity.create()
                // Key generation can be slow, and `close` may run meanwhile from another thread,
                // so the flag is checked again before storage is touched.
                check(!closed.get()) { throw PairingFailure(PairingError.CANCELLED) }
                pending = store.prepareEnrollment("tv-pairing-pending", deviceName)
                check(!closed.get() && vpnDisconnected()) { throw PairingFailure(PairingError.CANCELLED) }

                val server = tlsIdentity!!.context.serverSocketFactory.createServerSocket() as SSLServerSocket
                listener = server
                configureTls(server)
                server.reuseAddress = false
                // Port 0 lets the system choose a free port, which the invitation reports through
                // `localPort`; the backlog is 2.
                server.bind(InetSocketAddress(host, 0), 2)
                // Makes `accept` return every second, so the loop can recheck `closed`, the
                // deadline and the VPN state.
                server.soTimeout = 1_000

                val tokenBytes = ByteArray(32).also(SecureRandom()::nextBytes)
                val token = Base64.getUrlEncoder().withoutPadding().encodeToString(tokenBytes)
                // 32 random bytes encode to a 43-character URL-safe token; the raw bytes are
                // zeroed once they are encoded.
                tokenBytes.fill(0)
                // The local deadline uses the monotonic clock, while the invitation gives the peer
                // a wall-clock expiry for the same 120 seconds.
                deadline = SystemClock.elapsedRealtime() + 120_000L
                gate = InvitationGate(token, deadline)

                val invitation = PairingInvitation(
                    ip = lanIpv4,
                    port = server.localPort,
                    certSha256 = tlsIdentity!!.certSha256,
                    token = token,
                    expiresAtUnixSeconds = System.currentTimeMillis() / 1_000L + 120L,
                )
                // On expiry, `close` unblocks `serve`; if `serve` finishes first, its
                // `scope.cancel()` cancels this timer.
                scope.launch {
                    delay(120_000L)
                    expired.set(true)
                    close()
                }
                scope.launch { serve(server, safeVpnDisconnected, onOffer, onResult) }
                invitation
            } catch (error: Exception) {
                close()
                val cleaned = withContext(NonCancellable) { cleanup() }
                scope.cancel()
                finished.complete(cleaned)
                // Cancellation is rethrown unchanged; any other non-pairing error becomes
                // CONNECTION_FAILED.
                if (error is CancellationException) throw error
                throw error as? PairingFailure ?: PairingFailure(PairingError.CONNECTION_FAILED)
            }
        }
    } catch (error: CancellationException) {
        close()
        withContext(NonCancellable) { cleanup() }
        throw error
    }

    private suspend fun serve(
        server: SSLServerSocket,
        vpnDisconnected: () -> Boolean,
        onOffer: (PairingOffer) -> Unit,
        onResult: (PairingResult) -> Unit,
    ) {
        // Stays REJECTED when the loop ends without a save, an expiry or a close, for example
        // after eight unclaimed connections.
        var result: PairingResult = PairingResult.Failed(PairingError.REJECTED)
        var saved = false
        try {
            var attempts = 0
            // Only accepted connections count toward the limit of 8, because an accept timeout
            // continues before `attempts` is incremented.
            while (!closed.get() && SystemClock.elapsedRealtime() < deadline && attempts < 8) {
                check(vpnDisconnected()) { throw PairingFailure(PairingError.VPN_ACTIVE) }
                val socket = try {
                    server.accept() as SSLSocket
                } catch (e: SocketTimeoutException) {
                    continue
                }
                attempts++
                activeSocket = socket
                // Failures before the invitation is claimed keep listening for another connection.
                var claimed = false
                try {
                    try {
                        socket.useClientMode = false
                        socket.soTimeout = 5_000
                        socket.startHandshake()
                        check(!closed.get() && vpnDisconnected()) { throw PairingFailure(PairingError.CANCELLED) }
                        val token = PairingCodec.readHello(PairingWire.read(socket, 1_024))
                        // An invalid hello or token throws before `claimed` is set, so the catch
                        // below goes back to accepting connections.
                        check(gate?.claim(token, SystemClock.elapsedRealtime()) == true) { throw PairingFailure(PairingError.REJECTED) }
                        claimed = true
                        // Stop accepting further connections once the invitation has been claimed.
                        server.close()
                        val currentPending = pending ?: throw PairingFailure(PairingError.STORAGE_FAILED)
                        PairingWire.write(
                            socket,
                            PairingCodec.identity(PairingIdentity(currentPending.deviceName, currentPending.publicKeyHex)),
                            1_024,
                        )

                        // A timeout of 0 would block forever, so it is held to at least 1 ms; with
                        // 30 000 ms left, the profile read may wait 30 seconds.
                        socket.soTimeout = remaining().coerceAtLeast(1L).toInt()
                        val remote = PairingCodec.readProfile(PairingWire.read(socket, 8_192), currentPending.publicKeyHex)
                        // A profile that claims this device's own public key as the server key is
                        // rejected.
                        check(remote.serverPublicKeyHex != currentPending.publicKeyHex) { throw PairingFailure(PairingError.INVALID_PROFILE) }
                        val profile = WelbeRiaProfile.fromEnrollment(
                            currentPending,
                            remote.endpointHost,
                            remote.endpointPort,
                            remote.sourceIpv4,
                            remote.serverPublicKeyHex,
                            remote.headerProtectionKeyHex,
                            remote.dns,
                            remote.protocol,
                        )
                        val pendingOffer = PairingOffer(
                            deviceName = currentPending.deviceName,
                            serverEndpoint = "${remote.endpointHost}:${remote.endpointPort}",
                            serverPublicKeyHex = remote.serverPublicKeyHex,
                            allowed = { !closed.get() && remaining() > 0L && vpnDisconnected() },
                        )
                        offer = pendingOffer
                        onOffer(pendingOffer)
                        // A refused offer counts as EXPIRED once no time remains and as REJECTED
                        // otherwise.
                        check(pendingOffer.accepted(remaining())) { throw PairingFailure(if (remaining() <= 0L) PairingError.EXPIRED else PairingError.REJECTED) }
                        // The compare-and-set from 0 to 1 wins the race against `close`; if
                        // `close` already stored 2, the result is CANCELLED and nothing is saved.
                        check(commit.compareAndSet(0, 1) && !closed.get() && vpnDisconnected()) { throw PairingFailure(PairingError.CANCELLED) }
                        store.completeEnrollment(currentPending.id, profile)
                        saved = true
                        pending = null
                        // The acknowledgement is sent on a best-effort basis; if it cannot be
                        // sent, the stored profile and the Saved result still stand.
                        runCatching { PairingWire.write(socket, PairingCodec.reply(true), 128) }
                        result = PairingResult.Saved(profile.summary())
                    } catch (failure: Exception) {
                        runCatching { PairingWire.write(socket, PairingCodec.reply(false), 128) }
                        // `continue` runs the `finally` first, so the unclaimed socket is closed
                        // before the next accept.
                        if (!claimed) continue
                        throw failure
                    }
                } finally {
                    runCatching { socket.close() }
                    activeSocket = null
                }
                // Reached only when the profile was saved, because every failure either continues
                // or throws.
                break
            }
            // Expiry takes precedence over cancellation, since the timer also calls `close`.
            if (!saved && (expired.get() || remaining() <= 0L)) {
                result = PairingResult.Failed(PairingError.EXPIRED)
            } else if (!saved && closed.get()) {
                result = PairingResult.Failed(PairingError.CANCELLED)
            }
        } catch (failure: Exception) {
            val error = if (failure is PairingFailure) {
                failure.error
            } else if (!expired.get() && remaining() > 0L) {
                if (closed.get()) PairingError.CANCELLED else PairingError.CONNECTION_FAILED
            } else {
                PairingError.EXPIRED
            }
            result = PairingResult.Failed(error)
        } finally {
            close()
            val cleaned = withContext(NonCancellable) { cleanup() }
            // A saved profile is still reported, but with cleanupComplete false; any other result
            // becomes STORAGE_FAILED.
            if (!cleaned) result = if (result is PairingResult.Saved) result.copy(cleanupComplete = false) else PairingResult.Failed(PairingError.STORAGE_FAILED)
            finished.complete(cleaned)
            // Exceptions from the callback are swallowed so the scope is still cancelled.
            runCatching { onResult(result) }
            scope.cancel()
        }
    }

    /**
     * When the query throws, the result is false and treated as a VPN being present, so pairing is
     * refused.
     */
    private fun noSystemVpn(): Boolean {
        return try {
            val manager = applicationContext.getSystemService(ConnectivityManager::class.java) ?: return false
            manager.allNetworks.none {
                manager.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Clamped to 0..120000 ms, which keeps clock readings before or after the window from yielding
     * out-of-range values.
     */
    private fun remaining(): Long = (deadline - SystemClock.elapsedRealtime()).coerceIn(0L, 120_000L)

    /**
     * Returns false only when closing the TLS identity throws; because the identity is set to
     * null, a second call does nothing and returns true.
     */
    private suspend fun cleanup(): Boolean {
        pending = null
        return try {
            tlsIdentity?.close()
            tlsIdentity = null
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Can be called from the caller, the timer, `start`'s failure path and `serve`'s finally, and
     * each step tolerates repeats. Closing the sockets unblocks a pending accept or read.
     */
    override fun close() {
        closed.set(true)
        commit.compareAndSet(0, 2)
        gate?.cancel()
        offer?.reject()
        try { listener?.close() } catch (_: Throwable) {}
        listener = null
        try { activeSocket?.close() } catch (_: Throwable) {}
        activeSocket = null
        // If `start` never claimed the instance, no `serve` will complete `finished`, so it is
        // completed here.
        if (!started.get()) {
            scope.cancel()
            finished.complete(true)
        }
    }

    /**
     * Suspends until the session has ended and returns whether cleanup succeeded.
     */
    suspend fun awaitClosed(): Boolean = finished.await()

    /**
     * Leaves the token and key material out of logs and debug output.
     */
    override fun toString(): String = "LocalPairingServer(secrets=redacted)"
}
