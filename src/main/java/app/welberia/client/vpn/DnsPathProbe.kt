/*
 * Checks that DNS resolves over a given UDP socket by sending one query for NAME and timing the
 * reply. run sends the bytes built by query and hands the reply to valid. valid walks the header,
 * the question and every record through word and name. Any out-of-bounds or malformed field makes
 * those helpers throw, and valid catches that and returns false.
 */
package app.welberia.client.vpn

import android.os.SystemClock
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.security.SecureRandom

internal object DnsPathProbe {
    private const val NAME = "example.com"

    // Standard recursive A/IN query for NAME with the given transaction id.
    fun query(id: Int): ByteArray = byteArrayOf(
        (id shr 8).toByte(), id.toByte(), 1, 0, 0, 1, 0, 0, 0, 0, 0, 0,
        7, 'e'.code.toByte(), 'x'.code.toByte(), 'a'.code.toByte(), 'm'.code.toByte(),
        'p'.code.toByte(), 'l'.code.toByte(), 'e'.code.toByte(), 3,
        'c'.code.toByte(), 'o'.code.toByte(), 'm'.code.toByte(), 0, 0, 1, 0, 1,
    )

    /**
     * Reads a big-endian unsigned 16-bit value, e.g. bytes 0x12 0x34 give 4660; the bound comes
     * from size, so bytes beyond the received length are never read.
     */
    private fun word(size: Int, data: ByteArray, offset: Int): Int {
        require(offset >= 0 && offset + 2 <= size)
        return ((data[offset].toInt() and 0xff) shl 8) or (data[offset + 1].toInt() and 0xff)
    }

    fun valid(data: ByteArray, size: Int, id: Int): Boolean {
        if (size !in 12..4096) return false
        return try {
            // Must be a non-truncated response to our query with no error code.
            if (word(size, data, 0) != id || (word(size, data, 2) and 0xfa0f) != 0x8000) return false
            // Exactly one question is allowed, then 1 to 32 answers and at most 32 authority and
            // 32 additional records, which bounds the record loop.
            if (word(size, data, 4) != 1) return false
            if (word(size, data, 6) !in 1..32 || word(size, data, 8) > 32 || word(size, data, 10) > 32) return false
            var (host, offset) = name(size, data, 12)
            if (host != NAME || word(size, data, offset) != 1 || word(size, data, offset + 2) != 1) return false
            offset += 4
            var usable = false
            repeat(word(size, data, 6) + word(size, data, 8) + word(size, data, 10)) { index ->
                val parsed = name(size, data, offset); host = parsed.first; offset = parsed.second
                val type = word(size, data, offset)
                val recordClass = word(size, data, offset + 2)
                // Per the DNS record layout, a four-byte TTL sits between class and length and is
                // skipped.
                val length = word(size, data, offset + 8)
                offset += 10
                if (offset + length > size) return false
                // Only a public IPv4 answer for NAME counts; loopback and private ranges are ignored.
                if (index < word(size, data, 6) && type == 1 && recordClass == 1 && length == 4 && host == NAME) {
                    val first = data[offset].toInt() and 0xff
                    val second = data[offset + 1].toInt() and 0xff
                    if (first in 1..223 && first != 127 && first != 10 &&
                        !(first == 192 && second == 168) && !(first == 172 && second in 16..31)
                    ) usable = true
                }
                offset += length
            }
            // offset must land exactly on size, so any trailing bytes after the last record reject
            // the packet even when a usable answer was seen.
            usable && offset == size
        } catch (_: Exception) {
            false
        }
    }

    // Reads a possibly compressed domain name; returns it with the offset just past it.
    private fun name(size: Int, data: ByteArray, start: Int): Pair<String, Int> {
        val labels = mutableListOf<String>()
        val seen = mutableSetOf<Int>()
        var offset = start
        var after = -1
        repeat(128) {
            // seen rejects a revisited offset, so compression pointer loops fail at once;
            // repeat(128) also caps the total steps.
            require(offset in 0 until size && seen.add(offset))
            val length = data[offset].toInt() and 0xff
            when {
                // After a pointer, the returned offset is two bytes past the first pointer, not
                // past the terminator it led to. Lowercasing makes the comparison with NAME
                // case-insensitive.
                length == 0 -> return labels.joinToString(".").lowercase() to if (after < 0) offset + 1 else after
                length and 0xc0 == 0xc0 -> {
                    require(offset + 1 < size)
                    if (after < 0) after = offset + 2
                    // The pointer target is the low six bits of this byte joined with the next
                    // byte, e.g. 0xC0 0x0C jumps to offset 12, where the question name starts.
                    offset = ((length and 0x3f) shl 8) or (data[offset + 1].toInt() and 0xff)
                }
                length in 1..63 -> {
                    require(offset + 1 + length <= size)
                    val bytes = data.copyOfRange(offset + 1, offset + 1 + length)
                    require(bytes.all { it.toInt() and 0xff in 33..126 })
                    labels += String(bytes, Charsets.US_ASCII)
                    offset += length + 1
                }
                else -> throw IllegalArgumentException()
            }
        }
        throw IllegalArgumentException()
    }

    @Throws(IOException::class)
    fun run(socket: DatagramSocket, resolver: String): Long {
        // A fresh random 16-bit id lets valid reject replies that belong to other queries.
        val id = SecureRandom().nextInt(65536)
        val probe = query(id)
        socket.soTimeout = 5_000
        socket.connect(InetAddress.getByName(resolver), 53)
        val started = SystemClock.elapsedRealtime()
        socket.send(DatagramPacket(probe, probe.size))
        val packet = DatagramPacket(ByteArray(4096), 4096)
        // Blocks for up to five seconds, and a timeout throws an IOException subclass; only this
        // one datagram is examined.
        socket.receive(packet)
        if (!valid(packet.data, packet.length, id)) throw IOException("path_check_failed")
        // Round-trip milliseconds on the monotonic clock, with validation time included.
        return SystemClock.elapsedRealtime() - started
    }
}
