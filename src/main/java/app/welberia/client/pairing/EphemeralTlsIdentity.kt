/*
 * Builds a short-lived, self-signed RSA identity in the Android Keystore and wraps it in a
 * server-side TLS context for pairing. create() first prunes stale pairing entries, then generates
 * a key under a fresh random alias. It reads back and self-verifies the certificate and binds key
 * and certificate to a key manager that only answers server lookups. The result carries the
 * context and the certificate's SHA-256 hex fingerprint, in the format FingerprintPin checks. The
 * keystore entry lives until close() deletes it or a later create() prunes it after expiry.
 */
package app.welberia.client.pairing

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.math.BigInteger
import java.net.Socket
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Principal
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Date
import java.util.UUID
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.X509ExtendedKeyManager
import javax.security.auth.x500.X500Principal

/** Temporary pairing TLS identity backed by an Android Keystore key that is deleted on close. */
class EphemeralTlsIdentity private constructor(
    private val alias: String,
    val context: SSLContext,
    val certSha256: String,
) : AutoCloseable {

    /**
     * Deletes only this instance's alias; entries left by other instances are handled by pruning.
     */
    override fun close() {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        ks.deleteEntry(alias)
    }

    companion object {
        /** Removes expired pairing keys left behind earlier, bounded in scanned and deleted entries. */
        private fun pruneExpiredOwnedAliases(now: Long) {
            val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            var scanned = 0; var deleted = 0
            for (alias in ks.aliases()) {
                // The check runs before the increment, so at most 256 aliases are examined and at
                // most 64 deleted per call; remaining stale entries wait for a later create().
                if (scanned++ >= 256 || deleted >= 64) break
                if (!alias.startsWith("welberia.pairing.")) continue
                val suffix = alias.removePrefix("welberia.pairing.")
                // A suffix counts only if it round-trips exactly through UUID parsing, i.e. the
                // lowercase hyphenated form create() writes; an uppercase suffix parses but
                // differs after toString and is skipped.
                val canonical = runCatching { UUID.fromString(suffix).toString() == suffix }.getOrDefault(false)
                if (!canonical) continue
                val cert = ks.getCertificate(alias) as? X509Certificate ?: continue
                // The fixed pairing subject and an expired notAfter are both required, so a live
                // identity from another create(), whose notAfter lies ten minutes ahead, is kept.
                if (cert.subjectX500Principal == X500Principal("CN=WelbeRia temporary pairing") &&
                    cert.notAfter.time <= now
                ) {
                    ks.deleteEntry(alias); deleted++
                }
            }
        }

        fun create(): EphemeralTlsIdentity {
            // The alias is chosen before the try so the catch block can remove a partly created
            // entry.
            val alias = "welberia.pairing.${UUID.randomUUID()}"
            try {
                val now = System.currentTimeMillis()
                // Pruning runs inside the try, so a keystore error here also fails creation.
                pruneExpiredOwnedAliases(now)
                val generator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_RSA,
                    "AndroidKeyStore",
                )
                // Sign/verify with several digests and both paddings lets TLS pick PKCS#1 or PSS
                // signatures without a user prompt. BigInteger(63, random) lies in 0..2^63-1, so
                // adding one gives a positive serial in 1..2^63. Validity runs from 60 000 ms
                // before now to 600 000 ms after.
                val spec = KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
                )
                    .setKeySize(2048)
                    .setDigests(
                        KeyProperties.DIGEST_NONE,
                        KeyProperties.DIGEST_SHA256,
                        KeyProperties.DIGEST_SHA384,
                        KeyProperties.DIGEST_SHA512,
                    )
                    .setSignaturePaddings(
                        KeyProperties.SIGNATURE_PADDING_RSA_PKCS1,
                        KeyProperties.SIGNATURE_PADDING_RSA_PSS,
                    )
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setCertificateSubject(X500Principal("CN=WelbeRia temporary pairing"))
                    .setCertificateSerialNumber(BigInteger(63, SecureRandom()).add(BigInteger.ONE))
                    .setCertificateNotBefore(Date(now - 60_000))
                    .setCertificateNotAfter(Date(now + 600_000))
                    .setUserAuthenticationRequired(false)
                    .build()
                generator.initialize(spec)
                generator.generateKeyPair()

                val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
                val cert = ks.getCertificate(alias) as X509Certificate
                // Checks the self-signature against the certificate's own key; a mismatch throws
                // into the catch below.
                cert.verify(cert.publicKey)
                val key = ks.getKey(alias, null) as PrivateKey
                // Serves only this identity's RSA key as a server; never offers a client certificate.
                val keyManager = object : X509ExtendedKeyManager() {
                    // Key types other than RSA and RSASSA-PSS get no alias, so the handshake can't
                    // select this key for other algorithms.
                    private fun isRsa(keyType: String?) = keyType == KeyProperties.KEY_ALGORITHM_RSA || keyType == "RSASSA-PSS"
                    override fun chooseServerAlias(keyType: String?, issuers: Array<Principal>?, socket: Socket?) = if (isRsa(keyType)) alias else null
                    override fun chooseEngineServerAlias(keyType: String?, issuers: Array<Principal>?, engine: SSLEngine?) = if (isRsa(keyType)) alias else null
                    // Chain and key are returned only for this alias; any other name yields null.
                    override fun getCertificateChain(name: String?) = if (name == alias) arrayOf(cert) else null
                    override fun getPrivateKey(name: String?) = if (name == alias) key else null
                    override fun getServerAliases(keyType: String?, issuers: Array<Principal>?) = if (isRsa(keyType)) arrayOf(alias) else null
                    override fun chooseClientAlias(keyTypes: Array<String>?, issuers: Array<Principal>?, socket: Socket?): String? = null
                    override fun chooseEngineClientAlias(keyTypes: Array<String>?, issuers: Array<Principal>?, engine: SSLEngine?): String? = null
                    override fun getClientAliases(keyType: String?, issuers: Array<Principal>?): Array<String>? = null
                }
                // Only a key manager is supplied; null trust managers make SSLContext use its
                // defaults.
                val ctx = SSLContext.getInstance("TLS").apply { init(arrayOf(keyManager), null, SecureRandom()) }
                // The fingerprint is taken over the DER encoding, the same input
                // FingerprintPin.matches hashes.
                return EphemeralTlsIdentity(alias, ctx, FingerprintPin.hex(cert.encoded))
            } catch (e: Exception) {
                // Cleanup errors are swallowed, so every failure surfaces as the same
                // PairingFailure.
                runCatching {
                    KeyStore.getInstance("AndroidKeyStore")
                        .apply { load(null) }
                        .deleteEntry(alias)
                }
                throw PairingFailure(PairingError.CONNECTION_FAILED)
            }
        }
    }
}
