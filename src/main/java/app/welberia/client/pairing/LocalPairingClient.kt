/*
 * Connects once to a pairing peer described by an invitation, suspending the caller until a TLS
 * connection with the peer's identity is ready or a PairingFailure is raised. Blocking socket work
 * runs on an IO coroutine, and the socket in progress is published under lock so close can tear it
 * down from any thread. Invitation expiry, caller cancellation and failed steps all end in close,
 * which clears the shared fields and fails a still-pending waiter with CANCELLED.
 */
package app.welberia.client.pairing

import android.os.SystemClock
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLSocket
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/** Local pairing client with explicit cleanup. */
class LocalPairingClient(private val protectSocket: (Socket) -> Boolean) : Closeable {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * started only ever goes from false to true, so any second connect fails with BUSY, even after
     * the first one ends.
     */
    private val started = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)
    private val lock = Any()
    /**
     * waiter, socket, connection and expiry are touched only under lock, and close clears them all
     * in one block.
     */
    private var waiter: CancellableContinuation<PairingConnection>? = null
    private var socket: Socket? = null
    private var connection: PairingConnection? = null
    private var expiry: ScheduledFuture<*>? = null

    suspend fun connect(invitation: PairingInvitation): PairingConnection =
        suspendCancellableCoroutine { continuation ->
            if (closed.get() || !started.compareAndSet(false, true)) {
                continuation.resumeWithException(PairingFailure(PairingError.BUSY))
                return@suspendCancellableCoroutine
            }
            // Checks closed again under lock because close may run between the first check and
            // storing the waiter.
            synchronized(lock) {
                if (closed.get()) {
                    continuation.resumeWithException(PairingFailure(PairingError.CANCELLED))
                    return@suspendCancellableCoroutine
                }
                waiter = continuation
            }
            // Cancelling the caller closes the whole client, which closes any socket mid-connect
            // and unblocks its I/O.
            continuation.invokeOnCancellation { close() }
            scope.launch {
                val createdSocket = Socket()
                var tls: SSLSocket? = null
                try {
                    val invite = PairingCodec.parseInvitation(invitation.toQrJson())
                    // Example: expiresAtUnixSeconds 1000 with the wall clock at 940000 ms gives
                    // timeoutMs 60000. deadline carries that onto the monotonic clock.
                    val timeoutMs = invite.expiresAtUnixSeconds * 1000L - System.currentTimeMillis()
                    val deadline = SystemClock.elapsedRealtime() + timeoutMs
                    synchronized(lock) {
                        if (closed.get()) throw PairingFailure(PairingError.CANCELLED)
                        socket = createdSocket
                        // Close the client once the invitation expires.
                        expiry = PairingDeadlines.executor.schedule(Runnable { close() }, timeoutMs, TimeUnit.MILLISECONDS)
                    }
                    createdSocket.bind(InetSocketAddress(0))
                    // A false result from protectSocket on the bound, unconnected socket aborts as
                    // CONNECTION_FAILED.
                    if (!protectSocket(createdSocket)) throw PairingFailure(PairingError.CONNECTION_FAILED)
                    if (closed.get()) throw PairingFailure(PairingError.CANCELLED)
                    createdSocket.connect(InetSocketAddress(InetAddress.getByAddress(PairingCodec.addressBytes(invite.ip)), invite.port), 5_000)
                    // The TLS socket wraps the connected plain socket with autoClose true, so
                    // closing tls also closes createdSocket.
                    tls = pinnedContext(invite.certSha256).socketFactory.createSocket(createdSocket, invite.ip, invite.port, true) as SSLSocket
                    // From here close shuts the TLS layer, which stops the handshake and exchange.
                    synchronized(lock) {
                        if (closed.get()) throw PairingFailure(PairingError.CANCELLED)
                        socket = tls
                    }
                    configureTls(tls)
                    tls.soTimeout = 5_000
                    tls.startHandshake()
                    if (closed.get()) throw PairingFailure(PairingError.CANCELLED)
                    PairingWire.write(tls, PairingCodec.hello(invite.token), 1_024)
                    val identity = PairingCodec.readIdentity(PairingWire.read(tls, 1_024))
                    val accepted = PairingConnection(tls, identity, deadline)
                    // Ownership passes to connection here. If close already ran, nothing else
                    // would close the new connection, so it is closed at once.
                    synchronized(lock) {
                        if (closed.get()) {
                            accepted.close()
                            throw PairingFailure(PairingError.CANCELLED)
                        }
                        // Clearing socket means close reaches tls only through connection.
                        socket = null
                        connection = accepted
                    }
                    complete(continuation, accepted, null)
                } catch (error: Exception) {
                    // Both sockets are closed because the failure may come before tls exists.
                    runCatching { tls?.close() }
                    runCatching { createdSocket.close() }
                    // Handshake rejections map to INVALID_PIN, and other unexpected exceptions map
                    // to CONNECTION_FAILED.
                    val failure = when (error) {
                        is PairingFailure -> error
                        is SSLHandshakeException -> PairingFailure(PairingError.INVALID_PIN)
                        else -> PairingFailure(PairingError.CONNECTION_FAILED)
                    }
                    complete(continuation, null, failure)
                    // close runs after complete, so the specific failure reaches the caller
                    // instead of CANCELLED.
                    close()
                }
            }
        }

    /**
     * Only the call that still finds this continuation in waiter may resume it, so a racing close
     * or second completion does nothing.
     */
    private fun complete(
        continuation: CancellableContinuation<PairingConnection>,
        value: PairingConnection?,
        error: PairingFailure?,
    ) {
        val stillWaiting = synchronized(lock) {
            if (waiter !== continuation) return@synchronized false
            waiter = null
            true
        }
        if (!stillWaiting || !continuation.isActive) return
        if (error == null) continuation.resume(value!!) else continuation.resumeWithException(error)
    }

    override fun close() {
        closed.set(true)
        // The fields are copied and cleared under lock, then closed outside it, so blocking close
        // calls never hold the lock.
        val (pendingSocket, pendingConnection, pendingWaiter) = synchronized(lock) {
            Triple(socket, connection, waiter).also {
                socket = null
                connection = null
                waiter = null
                expiry?.cancel(false)
                expiry = null
            }
        }
        runCatching { pendingSocket?.close() }
        pendingConnection?.close()
        if (pendingWaiter?.isActive == true) {
            pendingWaiter.resumeWithException(PairingFailure(PairingError.CANCELLED))
        }
        scope.cancel()
    }
}
