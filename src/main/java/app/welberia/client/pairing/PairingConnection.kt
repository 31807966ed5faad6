/*
 * Delivers one RemoteProfile over an already open SSL socket before an elapsed-realtime deadline.
 * Construction schedules close() on the shared deadline thread. sendProfile may run only once: it
 * suspends its caller and does the blocking write and read on an IO coroutine. The lock-guarded
 * waiter holds that suspended continuation, and whichever of the worker or close() clears it first
 * is the one that resumes it. close() may come from the timer, caller cancellation, the worker or
 * outside code, and repeating it is harmless.
 */
package app.welberia.client.pairing

import android.os.SystemClock
import app.welberia.client.provision.RemoteProfile
import java.io.Closeable
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLSocket
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/** One live pairing connection. The caller decides when its profile is ready for delivery. */
class PairingConnection internal constructor(
    private val socket: SSLSocket,
    val identity: PairingIdentity,
    private val deadlineMillis: Long,
) : Closeable {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The first sendProfile sets this, so any later call fails with CANCELLED.
     */
    private val used = AtomicBoolean(false)
    private val lock = Any()
    private var waiter: CancellableContinuation<PairingResult>? = null
    private val closed = AtomicBoolean(false)
    @Volatile
    private var expiry: ScheduledFuture<*>? = null

    init {
        // The delay is the time left to the deadline: a deadline 5000 ms ahead waits 5000 ms, and
        // a deadline already past clamps to 0 and closes at once.
        expiry =
            PairingDeadlines.executor.schedule(
                { close() },
                (deadlineMillis - SystemClock.elapsedRealtime()).coerceAtLeast(0),
                TimeUnit.MILLISECONDS,
            )
    }

    suspend fun sendProfile(profile: RemoteProfile): PairingResult =
        suspendCancellableCoroutine { continuation ->
            if (closed.get() || !used.compareAndSet(false, true)) {
                continuation.resume(PairingResult.Failed(PairingError.CANCELLED))
                return@suspendCancellableCoroutine
            }
            synchronized(lock) {
                // This is checked again under the lock because close() may have run since the
                // first check, and a continuation stored after that would never be resumed.
                if (closed.get()) {
                    continuation.resume(PairingResult.Failed(PairingError.CANCELLED))
                    return@suspendCancellableCoroutine
                }
                waiter = continuation
            }
            // Closing the socket makes a blocked read throw, which ends the worker.
            continuation.invokeOnCancellation { close() }
            scope.launch {
                val result =
                    try {
                        val remaining = deadlineMillis - SystemClock.elapsedRealtime()
                        if (remaining <= 0) throw PairingFailure(PairingError.EXPIRED)
                        // The read timeout is the remaining time capped at 120000 ms: 300000 ms
                        // left gives 120000, and 45000 ms left gives 45000.
                        socket.soTimeout = remaining.coerceAtMost(120_000L).toInt()
                        PairingWire.write(
                            socket,
                            PairingCodec.profile(profile, identity.publicKeyHex),
                            8192,
                        )
                        if (PairingCodec.readReply(PairingWire.read(socket, 128)))
                            PairingResult.Delivered
                        else PairingResult.Failed(PairingError.REJECTED)
                    } catch (error: Exception) {
                        // Once close() has run, socket errors report CANCELLED rather than
                        // CONNECTION_FAILED.
                        PairingResult.Failed(
                            if (error is PairingFailure) error.error
                            else if (closed.get()) PairingError.CANCELLED
                            else PairingError.CONNECTION_FAILED
                        )
                    }
                // If close() has already taken the waiter, it has resumed it with CANCELLED, so
                // this result is dropped.
                val ownsWaiter = synchronized(lock) {
                    if (waiter !== continuation) false else {
                        waiter = null
                        true
                    }
                }
                if (ownsWaiter && continuation.isActive) continuation.resume(result)
                close()
            }
        }

    override fun close() {
        closed.set(true)
        expiry?.cancel(false)
        runCatching { socket.close() }
        val pendingWaiter = synchronized(lock) {
            val current = waiter
            waiter = null
            current
        }
        if (pendingWaiter?.isActive == true) pendingWaiter.resume(PairingResult.Failed(PairingError.CANCELLED))
        scope.cancel()
    }

    override fun toString(): String = "PairingConnection(secrets=redacted)"
}
