/*
 * Computes and checks SHA-256 fingerprints of DER-encoded certificates as 64-character lowercase
 * hex.
 */
package app.welberia.client.pairing

import java.security.MessageDigest

object FingerprintPin {
    /**
     * Masking with 0xFF keeps each byte to two digits, e.g. -1 gives ff, not ffffffff.
     */
    fun hex(der: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(der)
        .joinToString(separator = "") { "%02x".format(it.toInt() and 0xFF) }

    fun matches(der: ByteArray, expectedHex: String): Boolean {
        // Uppercase or wrong-length input is rejected.
        if (!expectedHex.matches(Regex("[0-9a-f]{64}"))) return false
        val expected = ByteArray(32) { i ->
            expectedHex.substring(i * 2, i * 2 + 2).toInt(16).toByte()
        }
        val actual = MessageDigest.getInstance("SHA-256").digest(der)
        val ok = MessageDigest.isEqual(actual, expected)
        expected.fill(0); actual.fill(0)
        return ok
    }
}
