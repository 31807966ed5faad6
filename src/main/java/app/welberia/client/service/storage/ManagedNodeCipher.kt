/*
 * Seals byte blobs with AES-GCM under a caller's key and binds a fixed associated-data string, so
 * a blob opens only when that same string is supplied. encrypt lets the provider pick the IV, then
 * writes the header, IV and sealed bytes; decrypt checks size and header before authenticating.
 * Every failure surfaces as a ManagedNodeStorageException code.
 */
package app.welberia.client.service.storage

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** AES-GCM sealing; output layout is magic (4) | IV (12) | ciphertext with tag. */
object ManagedNodeCipher {
    private val magic = byteArrayOf('M'.code.toByte(), 'N'.code.toByte(), 1, 0)
    private val aad = "app.welberia.client/managed-node-store/v1".toByteArray()

    fun encrypt(clear: ByteArray, key: SecretKey): ByteArray {
        // The 65536-byte cap keeps output within decrypt's upper bound of 4+12+16+65536 bytes.
        if (clear.size > 64 * 1024) throw ManagedNodeStorageException("storage_capacity")
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key)
            cipher.updateAAD(aad)
            val iv = cipher.iv
            // The IV comes from the provider, and decrypt always reads exactly 12 bytes from
            // offset 4.
            if (iv.size != 12) throw ManagedNodeStorageException("storage_unavailable")
            val sealed = cipher.doFinal(clear)
            ByteArray(4 + iv.size + sealed.size).also { data ->
                System.arraycopy(magic, 0, data, 0, magic.size)
                System.arraycopy(iv, 0, data, 4, iv.size)
                System.arraycopy(sealed, 0, data, 4 + iv.size, sealed.size)
                sealed.fill(0)
            }
        } catch (error: ManagedNodeStorageException) {
            throw error
        } catch (_: Exception) {
            throw ManagedNodeStorageException("storage_unavailable")
        }
    }

    fun decrypt(data: ByteArray, key: SecretKey): ByteArray {
        // The smallest valid blob is 32 bytes: 4 header, 12 IV, and a 16-byte tag over empty
        // plaintext.
        if (data.size !in (4 + 12 + 16)..(4 + 12 + 16 + 64 * 1024) || !data.copyOfRange(0, 4).contentEquals(magic)) {
            throw ManagedNodeStorageException("storage_corrupt")
        }
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, data.copyOfRange(4, 16)))
            cipher.updateAAD(aad)
            // Offset 16 skips the header and IV; if the tag or associated data doesn't match, this
            // fails as storage_corrupt.
            cipher.doFinal(data, 16, data.size - 16)
        } catch (_: Exception) {
            throw ManagedNodeStorageException("storage_corrupt")
        }
    }
}
