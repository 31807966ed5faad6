/*
 * Frames pairing messages as a 4-byte big-endian length followed by that many UTF-8 bytes, with a
 * caller-given size limit on both sides.
 */
package app.welberia.client.pairing

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

object PairingWire {
    fun read(
        socket: Socket,
        maximum: Int,
    ): String {
        val input = DataInputStream(socket.getInputStream())
        val length = input.readInt()
        // Zero, negative or oversized lengths are rejected before allocating, e.g. maximum 4096
        // with a header of 5000 fails.
        if (length !in 1..maximum) throw PairingFailure(PairingError.REJECTED)
        val bytes = ByteArray(length)
        return try {
            input.readFully(bytes)
            // Strict decoding throws on invalid UTF-8 instead of inserting replacement characters.
            Charsets.UTF_8
                .newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } finally {
            // Runs whether decoding succeeds or throws.
            bytes.fill(0)
        }
    }

    fun write(
        socket: Socket,
        text: String,
        maximum: Int,
    ) {
        val bytes =
            text.toByteArray(Charsets.UTF_8)
        try {
            // The limit counts encoded bytes, not characters, so multibyte text reaches it sooner.
            if (bytes.size !in 1..maximum) throw PairingFailure(PairingError.REJECTED)
            DataOutputStream(socket.getOutputStream()).apply {
                writeInt(bytes.size)
                write(bytes)
                flush()
            }
        } finally {
            bytes.fill(0)
        }
    }
}
