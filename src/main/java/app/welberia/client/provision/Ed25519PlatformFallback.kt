/*
 * Checks whether sshj can decode an Ed25519 public key and, if not, registers
 * Ed25519KeyFactoryProvider and checks again. The default probe lazily makes one BouncyCastle key
 * pair and feeds the last 32 bytes of its encoding through KeyType.ED25519.
 */
package app.welberia.client.provision

import java.security.GeneralSecurityException
import java.security.KeyPairGenerator
import java.security.Security

import net.schmizz.sshj.common.Buffer
import net.schmizz.sshj.common.KeyType

import org.bouncycastle.jce.provider.BouncyCastleProvider

object Ed25519PlatformFallback {
    private val publicProbe by lazy {
        KeyPairGenerator
            .getInstance(
                "Ed25519",
                BouncyCastleProvider(),
            ).generateKeyPair()
            .public.encoded
            .takeLast(32)
            .toByteArray()
    }

    private fun decodeProbe() {
        KeyType.ED25519.readPubKeyFromBuffer(Buffer.PlainBuffer().putBytes(publicProbe))
    }

    // Registers the own key factory provider when the platform cannot decode Ed25519 keys.
    @Synchronized
    fun ensureAvailable(probe: () -> Unit = ::decodeProbe) {
        try {
            probe()
        } catch (_: GeneralSecurityException) {
            // A provider of another class already registered under this name makes the call fail
            // rather than being replaced.
            val existing = Security.getProvider("VLockEd25519KeyFactory")
            if (existing != null &&
                existing !is Ed25519KeyFactoryProvider
            ) {
                throw ProvisionFailure(ProvisionError.OPERATION_FAILED)
            }
            if (existing == null &&
                Security.addProvider(
                    Ed25519KeyFactoryProvider(),
                ) < 1
            ) {
                throw ProvisionFailure(ProvisionError.OPERATION_FAILED)
            }
            // This second probe is not caught, so a failure after registration reaches the caller.
            probe()
        }
    }
}
