/*
 * Gives sshj an ssh-ed25519 key algorithm that decodes public keys and verifies signatures through
 * BouncyCastle. readPubKeyFromBuffer joins the 32 raw key bytes to a fixed header so KeyFactory
 * can build the key. The signature object checks the SSH blob layout before verifying. Writing
 * keys still goes through sshj's own ED25519 key type.
 */
package app.welberia.client.provision

import com.hierynomus.sshj.key.KeyAlgorithm

import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec

import net.schmizz.sshj.common.KeyType
import net.schmizz.sshj.signature.Signature

import org.bouncycastle.jce.provider.BouncyCastleProvider

object Ed25519HostKeys : net.schmizz.sshj.common.Factory.Named<KeyAlgorithm> {
    private const val ALGORITHM = "ssh-ed25519"
    /**
     * Created once on first use, then shared by key decoding and every signature.
     */
    private val provider by lazy { BouncyCastleProvider() }

    // X.509 SubjectPublicKeyInfo prefix for a raw 32-byte Ed25519 key.
    private val publicHeader = java.util.Base64.getDecoder().decode("MCowBQYDK2VwAyEA")

    override fun getName(): String = ALGORITHM

    override fun create(): KeyAlgorithm =
        object : KeyAlgorithm {
            override fun getKeyAlgorithm(): String = ALGORITHM

            override fun getKeyFormat(): KeyType = KeyType.ED25519

            override fun readPubKeyFromBuffer(buffer: net.schmizz.sshj.common.Buffer<*>): PublicKey {
                val length = buffer.readUInt32AsInt()
                // The key must be exactly 32 bytes and must end the buffer; trailing data fails
                // this require with IllegalArgumentException.
                require(length == 32 && buffer.available() == length) { "invalid_ssh_public_key" }
                val raw = ByteArray(length)
                return try {
                    buffer.readRawBytes(raw)
                    KeyFactory
                        .getInstance("Ed25519", provider)
                        .generatePublic(X509EncodedKeySpec(publicHeader + raw))
                } finally {
                    raw.fill(0)
                }
            }

            override fun putPubKeyIntoBuffer(
                key: PublicKey,
                buffer: net.schmizz.sshj.common.Buffer<*>,
            ) = KeyType.ED25519.putPubKeyIntoBuffer(key, buffer)

            override fun newSignature(): Signature =
                object : net.schmizz.sshj.signature.AbstractSignature(
                    java.security.Signature.getInstance(
                        "Ed25519",
                        provider,
                    ),
                    ALGORITHM,
                ) {
                    // sshj decodes the host key with the platform's KeyFactory; BouncyCastle verifies only its own keys.
                    override fun initVerify(key: PublicKey) =
                        super.initVerify(KeyFactory.getInstance("Ed25519", provider).generatePublic(X509EncodedKeySpec(key.encoded)))

                    override fun verify(value: ByteArray): Boolean =
                        try {
                            val buffer = net.schmizz.sshj.common.Buffer.PlainBuffer(value)
                            // The blob must start with the algorithm name, followed by a 64-byte
                            // signature with nothing after it.
                            require(buffer.readString() == ALGORITHM)
                            val raw = buffer.readBytes()
                            try {
                                raw.size == 64 &&
                                    buffer.available() == 0 &&
                                    signature.verify(raw)
                            } finally {
                                raw.fill(0)
                            }
                        } catch (_: Exception) {
                            // Any parse error, such as a truncated blob, gives false instead of an
                            // exception.
                            false
                        }

                    // Signature bytes are passed through unchanged.
                    override fun encode(value: ByteArray): ByteArray = value
                }
        }
}
