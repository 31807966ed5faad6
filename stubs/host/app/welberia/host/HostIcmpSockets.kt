/*
 * Stands in for the kernel calls behind Android's ICMP echo sockets (Os.socket(AF_INET, SOCK_DGRAM, IPPROTO_ICMP), as
 * the catalog's ping probe opens them, and connect, write, getsockname, poll, recvfrom, shutdown, close on them):
 * Robolectric's libcore makes no system calls, so these are this machine's own, made through JNA (inside the run's
 * network namespace, which stubs/netns lets open such sockets). Only these sockets are real; every other call stays
 * Robolectric's. Shadows named in src/test/resources/robolectric.properties.
 */
package app.welberia.host

import android.system.ErrnoException
import android.system.OsConstants
import android.system.StructPollfd
import com.sun.jna.Function
import com.sun.jna.Memory
import com.sun.jna.Native
import java.io.FileDescriptor
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBlockGuardOs
import org.robolectric.shadows.ShadowLinux

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false, minSdk = 26)
class HostIcmpSockets : ShadowLinux() {
    @Implementation
    fun socket(domain: Int, type: Int, protocol: Int): FileDescriptor? {
        if (domain != OsConstants.AF_INET || type != OsConstants.SOCK_DGRAM || protocol != OsConstants.IPPROTO_ICMP) return null
        return FileDescriptor().also { sockets[it] = call("socket", domain, type, protocol) }
    }

    @Implementation
    fun connect(fd: FileDescriptor, address: InetAddress, port: Int) {
        val native = sockets[fd] ?: return
        val sockaddr = Memory(16).apply { clear(); setShort(0, OsConstants.AF_INET.toShort()); write(4, address.address, 0, 4) }
        sockaddr.setByte(2, (port shr 8).toByte())
        sockaddr.setByte(3, port.toByte())
        call("connect", native, sockaddr, 16)
    }

    @Implementation
    protected fun writeBytes(fd: FileDescriptor, buffer: Any, offset: Int, count: Int): Int {
        val native = sockets[fd] ?: return 0
        return call("send", native, Memory(count.toLong()).apply { write(0, buffer as ByteArray, offset, count) }, count.toLong(), 0)
    }

    @Implementation
    fun getsockname(fd: FileDescriptor): SocketAddress? {
        val native = sockets[fd] ?: return null
        val sockaddr = Memory(16)
        call("getsockname", native, sockaddr, Memory(4).apply { setInt(0, 16) })
        val port = (sockaddr.getByte(2).toInt() and 255 shl 8) or (sockaddr.getByte(3).toInt() and 255)
        return InetSocketAddress(InetAddress.getByAddress(sockaddr.getByteArray(4, 4)), port)
    }

    @Implementation
    fun poll(fds: Array<StructPollfd>, timeoutMs: Int): Int {
        val natives = fds.map { sockets[it.fd] ?: -1 }
        if (natives.all { it == -1 }) return 0
        val pollfds = Memory(8L * fds.size).apply { clear() }
        fds.forEachIndexed { index, entry -> pollfds.setInt(8L * index, natives[index]); pollfds.setShort(8L * index + 4, entry.events) }
        val ready = call("poll", pollfds, fds.size.toLong(), timeoutMs)
        fds.forEachIndexed { index, entry -> entry.revents = pollfds.getShort(8L * index + 6) }
        return ready
    }

    @Implementation
    protected fun recvfromBytes(fd: FileDescriptor, buffer: Any, offset: Int, count: Int, flags: Int, from: InetSocketAddress?): Int {
        val native = sockets[fd] ?: return 0
        val received = Memory(count.toLong())
        return call("recv", native, received, count.toLong(), flags).also { received.read(0, buffer as ByteArray, offset, it) }
    }

    @Implementation
    fun shutdown(fd: FileDescriptor, how: Int) {
        sockets[fd]?.let { call("shutdown", it, how) }
    }

    companion object {
        /** The real sockets, by the descriptor the app holds. */
        private val sockets: MutableMap<FileDescriptor, Int> = java.util.Collections.synchronizedMap(HashMap())

        /** Calls the C library's function; a result of -1 throws its errno as Android does. */
        private fun call(name: String, vararg args: Any): Int {
            val result = Function.getFunction("c", name).invokeInt(args)
            if (result == -1) throw ErrnoException(name, Native.getLastError())
            return result
        }

        fun close(fd: FileDescriptor) {
            sockets.remove(fd)?.let { call("close", it) }
        }
    }
}

/** Robolectric closes no descriptor (its BlockGuardOs shadow); the real sockets above are closed. */
@Implements(className = "libcore.io.BlockGuardOs", isInAndroidSdk = false)
class HostBlockGuardOs : ShadowBlockGuardOs() {
    @Implementation
    override fun close(fd: FileDescriptor) = HostIcmpSockets.close(fd)
}
