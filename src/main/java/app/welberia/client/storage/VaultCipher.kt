/*
 * Seals and opens byte blobs with AES-GCM under a caller's key, binding a fixed associated-data
 * string into every tag. Encryption caps plaintext at MAX_BYTES. Decryption checks length and
 * magic before the cipher runs, and reports every failure as storage_corrupt.
 */
package app.welberia.client.storage

import app.welberia.client.model.ClientException
import java.nio.ByteBuffer
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** AES-GCM sealed blob: 4-byte magic, 12-byte IV, then ciphertext with its 16-byte tag. */
object VaultCipher {
    private val magic = byteArrayOf(0x56, 0x4C, 0x4B, 0x01)
    private val aad = "app.welberia.client/vault/v1".toByteArray(Charsets.UTF_8)
    const val MAX_BYTES = 2 * 1024 * 1024

    fun encrypt(clear: ByteArray, key: SecretKey): ByteArray {
        if (clear.size > MAX_BYTES) throw ClientException("storage_full")
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key)
        c.updateAAD(aad)
        val nonce = c.iv
        if (nonce.size != 12) throw ClientException("storage_unavailable")
        val sealed = c.doFinal(clear)
        return ByteBuffer.allocate(4 + 12 + sealed.size).put(magic).put(nonce).put(sealed).array()
    }

    fun decrypt(data: ByteArray, key: SecretKey): ByteArray {
        // Empty plaintext still gives 4 + 12 + 16 = 32 bytes, and the largest sealed blob is
        // 2097152 + 32 = 2097184 bytes.
        if (data.size in (4 + 12 + 16)..(4 + 12 + MAX_BYTES + 16)) {
            if (!data.copyOfRange(0, 4).contentEquals(magic)) {
                throw ClientException("storage_corrupt")
            }
        } else {
            throw ClientException("storage_corrupt")
        }
        return try {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, data.copyOfRange(4, 16)))
            c.updateAAD(aad)
            // Reads from offset 16, so ciphertext and tag go in together; a wrong key, a changed
            // byte or different AAD fails here.
            c.doFinal(data, 16, data.size - 16)
        } catch (_: Exception) {
            throw ClientException("storage_corrupt")
        }
    }
}
