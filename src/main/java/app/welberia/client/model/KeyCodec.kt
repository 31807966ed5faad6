/*
 * Converts 32-byte keys between 64-character hex and Base64, throws ClientException with
 * invalid_key on bad input, and zeroes temporary byte arrays.
 */
package app.welberia.client.model

import java.util.Base64

object KeyCodec {
    fun fromHex(value: String): String {
        if (value.length != 64 || value.any { it !in "0123456789abcdefABCDEF" }) {
            throw ClientException("invalid_key")
        }
        val raw = ByteArray(32) { value.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        return Base64.getEncoder().encodeToString(raw).also { raw.fill(0) }
    }

    fun bytes(value: String): ByteArray {
        val raw = try {
            Base64.getDecoder().decode(value)
        } catch (ignored: IllegalArgumentException) {
            throw ClientException("invalid_key")
        }
        // Re-encoding must reproduce the input exactly, so Base64 that does not round-trip is
        // rejected, as is an all-zero key.
        if (raw.size != 32 || Base64.getEncoder().encodeToString(raw) != value ||
            raw.all { it == 0.toByte() }
        ) {
            raw.fill(0)
            throw ClientException("invalid_key")
        }
        // The caller owns the returned array; toHex zeroes it after use.
        return raw
    }

    fun toHex(value: String): String {
        val raw = bytes(value)
        val encoded = raw.joinToString("") { "%02x".format(it.toInt() and 0xff) }
        raw.fill(0)
        return encoded
    }
}
