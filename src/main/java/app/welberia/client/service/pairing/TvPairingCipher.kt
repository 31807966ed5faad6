/*
 * Encrypts pairing storage with AES-GCM, using a fixed associated-data string, so a blob opens
 * only with the same key and context. Bad input or a failed tag check raises storage_corrupt. A
 * failure while encrypting, including an IV that is not 12 bytes, raises storage_unavailable.
 */
package app.welberia.client.service.pairing

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

// Blob layout: 4-byte magic, 12-byte IV, then AES-GCM ciphertext with tag.
object TvPairingCipher {
    private val magic = byteArrayOf(84, 86, 1, 0)
    private val aad = "app.welberia.client/tv-pairing/v1".toByteArray()

    fun encrypt(clear: ByteArray, key: SecretKey): ByteArray =
        try {
            if (clear.size > 65536) {
                throw TvPairingStorageException("storage_corrupt")
            }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key)
            cipher.updateAAD(aad)
            // The provider makes the IV at init, and decrypt reads it from the fixed bytes 4 to
            // 16.
            if (cipher.iv.size != 12) {
                throw TvPairingStorageException("storage_unavailable")
            }
            magic + cipher.iv + cipher.doFinal(clear)
        } catch (e: TvPairingStorageException) {
            throw e
        } catch (e: Exception) {
            throw TvPairingStorageException("storage_unavailable")
        }

    fun decrypt(data: ByteArray, key: SecretKey): ByteArray =
        try {
            if (
                data.size !in 32 until 65569
                || !data.copyOfRange(0, 4).contentEquals(magic)
            ) {
                throw TvPairingStorageException("storage_corrupt")
            }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The 128-bit tag length matches the 16 bytes that encrypt appends.
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, data.copyOfRange(4, 16)))
            cipher.updateAAD(aad)
            // doFinal checks the tag before it returns plaintext, so a wrong key or changed bytes
            // fail here.
            cipher.doFinal(data, 16, data.size - 16)
        } catch (e: TvPairingStorageException) {
            throw e
        } catch (e: Exception) {
            throw TvPairingStorageException("storage_corrupt")
        }
}
