/*
 * Stand-in for the DNS resolver that a VPN profile names. The app's DNS path probe (vpn/DnsPathProbe.kt) asks it
 * over UDP port 53 once the tunnel is up. It listens at 10.77.0.53 inside the run's own network namespace
 * (stubs/netns adds that address to lan0), so the probe's traffic never leaves the machine. Profiles for runs
 * and tests name 10.77.0.53 as their DNS server. It also listens at 1.1.1.1, the DNS server the app's own profiles
 * name (imported ones that name none, own-server ones), which stubs/netns puts on the namespace's loopback.
 * It answers standard queries for A records (class IN) from its small zone. A name the zone lacks gets NXDOMAIN,
 * any other type an empty answer, and malformed packets no reply. Several runs may share the namespace, so the
 * sockets are bound with SO_REUSEADDR. They all answer alike.
 */
package app.welberia.host.resolver

import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.concurrent.thread

object ResolverStandIn {
    const val ADDRESS = "10.77.0.53"
    /** The zone: example.com's public address, which the probe asks for. */
    private val zone = mapOf("example.com" to InetAddress.getByName("93.184.215.14").address)
    private var started = false

    @Synchronized
    fun start() {
        if (started) return
        started = true
        listOf(ADDRESS, "1.1.1.1").forEach(::listen)
    }

    private fun listen(address: String) {
        val bound = DatagramSocket(null).apply { reuseAddress = true; bind(InetSocketAddress(address, 53)) }
        thread(isDaemon = true, name = "resolver-stand-in") {
            val buffer = ByteArray(512)
            while (true) {
                val packet = DatagramPacket(buffer, buffer.size)
                bound.receive(packet)
                val reply = try { answer(buffer, packet.length) } catch (_: Exception) { null } ?: continue
                bound.send(DatagramPacket(reply, reply.size, packet.socketAddress))
            }
        }
    }

    private fun word(data: ByteArray, at: Int) = ((data[at].toInt() and 0xff) shl 8) or (data[at + 1].toInt() and 0xff)

    private fun answer(data: ByteArray, size: Int): ByteArray? {
        // A query (QR clear, opcode 0) with one question and nothing else.
        if (size < 17 || word(data, 2) and 0xf800 != 0 || word(data, 4) != 1 || word(data, 6) != 0) return null
        val labels = mutableListOf<String>()
        var at = 12
        while (data[at].toInt() != 0) {
            val length = data[at].toInt() and 0xff
            require(length in 1..63 && at + 1 + length < size)
            labels += String(data, at + 1, length, Charsets.US_ASCII)
            at += 1 + length
        }
        val end = at + 5
        require(end <= size)
        val type = word(data, at + 1)
        val address = zone[labels.joinToString(".").lowercase()]
        val answers = if (address != null && type == 1 && word(data, at + 3) == 1) 1 else 0
        val out = ByteArrayOutputStream()
        // Header: same id; QR, RD copied, RA; NXDOMAIN (3) for a name outside the zone.
        val flags = 0x8080 or (word(data, 2) and 0x0100) or (if (address == null) 3 else 0)
        listOf(word(data, 0), flags, 1, answers, 0, 0).forEach { out.write(it shr 8); out.write(it and 0xff) }
        out.write(data, 12, end - 12)
        if (answers == 1) {
            // The answer names the question by a pointer to offset 12, TTL 300 s.
            out.write(byteArrayOf(0xc0.toByte(), 12, 0, 1, 0, 1, 0, 0, 1, 44.toByte(), 0, 4))
            out.write(address!!)
        }
        return out.toByteArray()
    }
}
