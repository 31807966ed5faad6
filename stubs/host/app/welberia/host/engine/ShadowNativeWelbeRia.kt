/*
 * Stand-in for the native VPN engine libwelberia_android (app.welberia.client.vpn.NativeWelbeRia), which can't
 * be had here. It is a Robolectric shadow that src/test/resources/robolectric.properties installs for every run
 * and test. NativeWelbeRia still calls System.loadLibrary as written, and Robolectric makes that call a no-op.
 * These methods then answer the engine's four calls:
 * - keypair makes a real X25519 pair with the JDK, as {"private_key","public_key"} (64 lowercase hex each).
 * - start takes the tunnel's open file descriptor and the engine config the app builds (ProfileValidator.uapi).
 *   It checks both and keeps a running engine under a handle > 0. It returns -1 when either is unusable.
 * - stats answers {status:"running", handshake_unix, rx_bytes, tx_bytes} for a running engine, and
 *   {status:"stopped"} for any other handle.
 * - stop ends the engine.
 * There is no peer to reach, so the engine counts its handshake as made when it starts. It counts the bytes of
 * a handshake initiation it sends (148 bytes plus the config's s1 padding) and of the response it receives
 * (92 bytes plus s2). It moves no packets and opens no sockets, so it never asks the SocketProtector.
 */
package app.welberia.host.engine

import app.welberia.client.vpn.NativeWelbeRia
import app.welberia.client.vpn.SocketProtector
import java.io.File
import java.security.KeyPairGenerator
import java.security.interfaces.XECPrivateKey
import java.security.interfaces.XECPublicKey
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(NativeWelbeRia::class)
class ShadowNativeWelbeRia {
    class Engine(val tunFd: Int, val config: Map<String, String>, val handshakeUnix: Long, val rxBytes: Long, val txBytes: Long)

    companion object {
        private val handles = AtomicLong()
        /** The running engines by handle. */
        val engines = ConcurrentHashMap<Long, Engine>()
        private val HEX64 = Regex("[0-9a-f]{64}")
        private val ENDPOINT = Regex("(\\d{1,3}(\\.\\d{1,3}){3}|\\[[0-9a-fA-F:]+]):\\d{1,5}")
        private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    @Implementation
    fun keypair(): String {
        val pair = KeyPairGenerator.getInstance("X25519").generateKeyPair()
        val secret = (pair.private as XECPrivateKey).scalar.get()
        // The public u-coordinate is written little-endian, as X25519 keys are.
        val u = (pair.public as XECPublicKey).u
        val public = ByteArray(32) { u.shiftRight(8 * it).toByte() }
        return "{\"private_key\":\"${hex(secret)}\",\"public_key\":\"${hex(public)}\"}".also { secret.fill(0) }
    }

    @Implementation
    fun start(tunFd: Int, uapi: String, protector: SocketProtector): Long {
        if (tunFd < 0 || !File("/proc/self/fd/$tunFd").exists()) return -1
        val config = uapi.lines().filter { it.isNotEmpty() }.associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val padding = listOf("s1", "s2").map { config[it]?.toIntOrNull() ?: return -1 }
        if (config["private_key"]?.matches(HEX64) != true || config["public_key"]?.matches(HEX64) != true ||
            config["endpoint"]?.matches(ENDPOINT) != true
        ) return -1
        val handle = handles.incrementAndGet()
        engines[handle] = Engine(tunFd, config, System.currentTimeMillis() / 1000, 92L + padding[1], 148L + padding[0])
        return handle
    }

    @Implementation
    fun stats(handle: Long): String {
        val engine = engines[handle] ?: return "{\"status\":\"stopped\"}"
        return "{\"status\":\"running\",\"handshake_unix\":${engine.handshakeUnix},\"rx_bytes\":${engine.rxBytes},\"tx_bytes\":${engine.txBytes}}"
    }

    @Implementation
    fun stop(handle: Long) {
        engines.remove(handle)
    }
}
