/*
 * Sends one ICMP or ICMPv6 echo request over a datagram socket bound to a physical network and
 * times the reply, giving PingOutput(0, "time=… ms\n") on a match, PingOutput(null, "") when the
 * two-second wait runs out and PingOutput(2, "") for setup or socket failures. Both entry points
 * share runSocket, which takes three callbacks: register before use, send, and release afterwards.
 * run uses plain close and write. runCancellable runs the work on its own thread and uses a lock
 * so that cancellation, sending and closing never act on a descriptor that has been given up. Host
 * names are resolved on the shared dnsExecutor pool.
 */
package app.welberia.client.service.latency

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd
import app.welberia.client.model.ProfileValidator
import app.welberia.client.vpn.VpnRuntime
import java.io.FileDescriptor
import java.io.InterruptedIOException
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Callable
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

internal class SocketPingRunner(private val context: Context) : PingRunner {
    /**
     * Blocks the calling thread. Registration always succeeds and release closes the descriptor
     * directly.
     */
    override fun run(target: PingTarget): PingOutput =
        runSocket(target, { true }, { Os.close(it) }, { fd, bytes -> Os.write(fd, bytes, 0, bytes.size) })

    suspend fun runCancellable(target: PingTarget): PingOutput = suspendCancellableCoroutine { continuation ->
        val lock = Any()
        // Holds the descriptor while runSocket owns it, and is guarded by lock. The cancellation
        // handler reads it, and release clears it before closing so the descriptor is closed at
        // most once.
        var owned: FileDescriptor? = null
        val thread = Thread {
            try {
                val output = runSocket(target,
                    {
                        synchronized(lock) {
                            // Refuses the socket if the coroutine was cancelled before it was
                            // created, and runSocket then closes it and returns at once.
                            if (!continuation.isActive) return@synchronized false
                            owned = it; true
                        }
                    },
                    {
                        synchronized(lock) {
                            if (owned === it) {
                                owned = null
                                try {
                                    Os.close(it)
                                } catch (_: Exception) {
                                }
                            }
                        }
                    },
                    { fd, bytes ->
                        synchronized(lock) {
                            // Each write is checked under the lock, so a packet is never sent
                            // after cancellation or on a descriptor that release has already
                            // cleared.
                            if (!continuation.isActive || owned !== fd) throw InterruptedIOException()
                            Os.write(fd, bytes, 0, bytes.size)
                        }
                    })
                // Both resumes check isActive, so a result that arrives after cancellation is
                // dropped and the continuation is never resumed twice.
                if (continuation.isActive) continuation.resume(output)
            } catch (error: Exception) {
                if (continuation.isActive) continuation.resumeWithException(error)
            }
        }
        thread.isDaemon = true;
        thread.name = "welberia-icmp"
        continuation.invokeOnCancellation {
            synchronized(lock) {
                owned?.let {
                    try {
                        // Shutting down the socket wakes a blocked poll or recvfrom. The interrupt
                        // is then picked up by the isInterrupted check at the top of the receive
                        // loop.
                        Os.shutdown(it, OsConstants.SHUT_RDWR)
                    } catch (_: Exception) {
                    }
                }
            }; thread.interrupt()
        }
        thread.start()
    }

    private fun runSocket(
        target: PingTarget,
        register: (FileDescriptor) -> Boolean,
        release: (FileDescriptor) -> Unit,
        send: (FileDescriptor, ByteArray) -> Int,
    ): PingOutput {
        val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return PingOutput(2, "")
        val active = connectivity.activeNetwork
        val underVpn =
            active?.let { connectivity.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) } == true
        val physical = connectivity.allNetworks.filter {
            connectivity.getNetworkCapabilities(it)
                ?.run { hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) } == true
        }
        val service = VpnRuntime.service
        // With no VPN service, it prefers the active network when that network is a non-VPN
        // internet network, and otherwise takes the first such network.
        val network = if (service == null) physical.firstOrNull { it == active } ?: physical.firstOrNull()
        else service.latencyPhysicalNetwork()
        // If the device is on a VPN but this app's service isn't running, no bypass socket can be
        // made, so it gives up.
        if (network == null || underVpn && service == null) return PingOutput(2, "")
        val address = (if (ProfileValidator.numericHost(target.host)) arrayOf(InetAddress.getByName(target.host)) else {
            // The lookup runs on the pool so it can be limited to two seconds. A timeout throws
            // out of runSocket, and a full pool rejects the task.
            val future = dnsExecutor.submit(Callable { network.getAllByName(target.host) })
            try {
                future.get(2, TimeUnit.SECONDS)
            } finally {
                // Cancelling and removing the task keeps a lookup that timed out or is still
                // queued from holding one of the three queue slots.
                future.cancel(true); (future as? Runnable)?.let { dnsExecutor.remove(it) }
            }
        }).firstOrNull { if (target.ipv6) it is Inet6Address else it is Inet4Address } ?: return PingOutput(2, "")
        val fd = Os.socket(if (target.ipv6) OsConstants.AF_INET6 else OsConstants.AF_INET, OsConstants.SOCK_DGRAM,
            if (target.ipv6) OsConstants.IPPROTO_ICMPV6 else OsConstants.IPPROTO_ICMP)
        if (!register(fd)) {
            Os.close(fd); return PingOutput(2, "")
        }
        try {
            if (service != null) {
                // service.protect is given a duplicate descriptor number, and the duplicate is
                // closed right away, so fd itself stays open for the rest of the exchange.
                val duplicate = ParcelFileDescriptor.dup(fd)
                val protected = try {
                    service.protect(duplicate.fd)
                } finally {
                    duplicate.close()
                }
                if (!protected) return PingOutput(2, "")
            }
            network.bindSocket(fd)
            Os.connect(fd, address, 0)
            // Echo request: type, sequence number 1, random payload after the 8-byte header
            val marker = ByteArray(24).also { SecureRandom().nextBytes(it) }
            val packet = ByteArray(32)
            packet[0] = if (target.ipv6) 128.toByte() else 8.toByte()
            packet[7] = 1
            marker.copyInto(packet, 8)
            // Internet checksum, filled in only for IPv4
            if (!target.ipv6) {
                var sum = 0
                // Adds the packet as 16-bit big-endian words. Bytes 0x08,0x00 give 0x0800, because
                // the infix operators apply left to right.
                for (index in 0..31 step 2) sum += packet[index].toInt() and 255 shl 8 or (packet[index + 1].toInt() and 255)
                // Folds carries back into the low 16 bits, for example 0x12345 becomes 0x2346, and
                // inverting that gives the checksum 0xDCB9.
                while (sum ushr 16 != 0) sum = (sum and 65535) + (sum ushr 16)
                sum = sum.inv() and 65535
                packet[2] = (sum ushr 8).toByte()
                packet[3] = sum.toByte()
            }
            val start = SystemClock.elapsedRealtimeNanos()
            if (send(fd, packet) != packet.size) return PingOutput(2, "")
            // The socket's local port is the value replies are checked against, together with the
            // random marker.
            val expectedPort = (Os.getsockname(fd) as? InetSocketAddress)?.port ?: return PingOutput(2, "")
            val pollEntry = StructPollfd().also { it.fd = fd; it.events = OsConstants.POLLIN.toShort() }
            val deadline = start + 2_000_000_000L
            val buffer = ByteArray(2048)
            while (SystemClock.elapsedRealtimeNanos() < deadline) {
                if (Thread.currentThread().isInterrupted) throw InterruptedIOException()
                val remaining =
                    ((deadline - SystemClock.elapsedRealtimeNanos()) / 1_000_000L).coerceAtLeast(1).coerceAtMost(2_000)
                        .toInt()
                pollEntry.revents = 0
                // Poll returning zero means nothing arrived before the deadline.
                if (Os.poll(arrayOf<StructPollfd>(pollEntry), remaining) == 0) return PingOutput(null, "")
                if (pollEntry.revents.toInt() and (OsConstants.POLLERR or OsConstants.POLLHUP or OsConstants.POLLNVAL) != 0) return PingOutput(2, "")
                if (pollEntry.revents.toInt() and OsConstants.POLLIN == 0) continue
                val length = try {
                    Os.recvfrom(fd, buffer, 0, buffer.size, 0x40, null)
                } catch (error: ErrnoException) {
                    // A read that finds nothing waiting goes back to polling instead of failing.
                    if (error.errno == OsConstants.EAGAIN) continue else throw error
                }
                // Replies that fail the check, such as ones for other sockets or earlier probes,
                // are skipped, and the loop waits again until the deadline.
                if (validEchoReply(buffer, length, target.ipv6, expectedPort, marker)) {
                    // For example, 12,345,678 ns elapsed gives "time=12.345678 ms".
                    val milliseconds = (SystemClock.elapsedRealtimeNanos() - start) / 1_000_000.0
                    return PingOutput(0, "time=$milliseconds ms\n")
                }
            }
            return PingOutput(null, "")
        } finally {
            release(fd)
        }
    }

    companion object {
        /**
         * Three threads and a three-slot queue: if a seventh lookup arrives while six are running
         * or queued, AbortPolicy throws RejectedExecutionException from submit. The daemon threads
         * don't keep the process alive.
         */
        private val dnsExecutor = ThreadPoolExecutor(3, 3, 0L, TimeUnit.SECONDS, ArrayBlockingQueue(3),
            ThreadFactory { runnable -> Thread(runnable, "welberia-ping-dns").apply { isDaemon = true } },
            ThreadPoolExecutor.AbortPolicy())
    }
}
