/*
 * Seals and opens session bytes with AES-GCM, behind a fixed magic prefix and a constant
 * associated-data label, and turns every failure into a storage exception code.
 */
package app.welberia.client.service.storage

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

// Envelope layout: 4-byte magic, 12-byte GCM IV, then ciphertext with its 16-byte tag.
object ServiceSessionCipher {
    private val magic = byteArrayOf('S'.code.toByte(), 'S'.code.toByte(), 1, 0)

    fun encrypt(clear: ByteArray, key: SecretKey): ByteArray {
        // At most 8,192 clear bytes become at most 8,192 + 4 + 12 + 16 = 8,224 envelope bytes, the
        // upper bound that decrypt accepts.
        if (clear.size > 8_192) {
            throw ServiceSessionStorageException("storage_corrupt")
        }
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key)
            cipher.updateAAD(aad)
            val iv = cipher.iv
            // Decrypt always reads exactly 12 IV bytes, so an IV of any other length would make
            // the envelope unreadable.
            if (iv.size != 12) {
                throw ServiceSessionStorageException("storage_unavailable")
            }
            val body = cipher.doFinal(clear)
            ByteArray(magic.size + iv.size + body.size).also { output ->
                System.arraycopy(magic, 0, output, 0, magic.size)
                System.arraycopy(iv, 0, output, magic.size, iv.size)
                System.arraycopy(body, 0, output, magic.size + iv.size, body.size)
            }
        } catch (e: ServiceSessionStorageException) {
            throw e
        } catch (_: Exception) {
            throw ServiceSessionStorageException("storage_unavailable")
        }
    }

    @Throws(ServiceSessionStorageException::class)
    fun decrypt(encrypted: ByteArray, key: SecretKey): ByteArray {
        // The smallest envelope is 32 bytes: 4 magic, 12 IV and a 16-byte tag with empty
        // ciphertext.
        if (encrypted.size !in 32..8_224 ||
            !encrypted.copyOfRange(0, magic.size).contentEquals(magic)
        ) {
            throw ServiceSessionStorageException("storage_corrupt")
        }
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                key,
                GCMParameterSpec(
                    128,
                    encrypted.copyOfRange(magic.size, magic.size + 12),
                ),
            )
            cipher.updateAAD(aad)
            cipher.doFinal(encrypted, magic.size + 12, encrypted.size - magic.size - 12)
        } catch (_: Exception) {
            throw ServiceSessionStorageException("storage_corrupt")
        }
    }

    private val aad = "app.welberia.client/service-session/v1".toByteArray(Charsets.UTF_8)
}
