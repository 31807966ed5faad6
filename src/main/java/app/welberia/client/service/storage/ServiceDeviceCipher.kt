/*
 * Seals and opens byte blobs with AES-GCM under a caller-supplied key, binding a fixed
 * associated-data label. The output is a 4-byte magic header, then the 12-byte nonce the cipher
 * picked at init, then the ciphertext with its 16-byte tag. decrypt reads the same offsets back.
 */
package app.welberia.client.service.storage

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal object ServiceDeviceCipher {
    /**
     * decrypt checks these header bytes before any cryptography runs.
     */
    private val magic = byteArrayOf('S'.code.toByte(), 'D'.code.toByte(), 1, 0)
    private val aad = "app.welberia.client/service-device/v1".toByteArray(Charsets.UTF_8)
    @Throws(ServiceDeviceStorageException::class)
    fun encrypt(clear: ByteArray, key: SecretKey): ByteArray {
        if (clear.size > 65536) throw ServiceDeviceStorageException("storage_corrupt")
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key)
            cipher.updateAAD(aad)
            // The provider generates the nonce during init, and it is read back so it can be
            // stored; any length other than 12 would break decrypt's fixed offsets.
            val nonce = cipher.iv
            if (nonce.size != 12) throw ServiceDeviceStorageException("storage_unavailable")
            cipher.doFinal(clear).let { sealed -> (magic + nonce + sealed).also { sealed.fill(0) } }
        } catch (e: ServiceDeviceStorageException) { throw e } catch (_: Exception) { throw ServiceDeviceStorageException("storage_unavailable") }
    }
    @Throws(ServiceDeviceStorageException::class)
    fun decrypt(encrypted: ByteArray, key: SecretKey): ByteArray {
        // 32 bytes is the header, nonce and tag around an empty plaintext, and 65568 is 65536
        // plaintext bytes plus those 32.
        if (encrypted.size !in 32..65568 || !encrypted.copyOfRange(0, 4).contentEquals(magic)) throw ServiceDeviceStorageException("storage_corrupt")
        // A wrong key, any altered byte or a different label fails the 128-bit tag check, which
        // surfaces as storage_corrupt.
        return try {
            Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, encrypted.copyOfRange(4, 16)))
                updateAAD(aad)
            }.doFinal(encrypted, 16, encrypted.size - 16)
        } catch (_: Exception) { throw ServiceDeviceStorageException("storage_corrupt") }
    }
}
