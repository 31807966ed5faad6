/*
 * Stand-in for Android's "AndroidKeyStore" JCA provider, which Robolectric (the app's host here) lacks.
 * Keys live in memory for the life of the process: an AES KeyGenerator and an RSA KeyPairGenerator that take
 * KeyGenParameterSpec (the key pair gets a self-signed certificate with the spec's subject, serial and dates),
 * and a KeyStore that looks entries up by alias. No hardware, no user authentication, no key export rules.
 */
package app.welberia.host

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * Keeps generated AES keys and RSA key pairs in one in-memory alias map, shared by the store and
 * both generators, which file entries under the spec's alias; nothing outlives the process.
 */
object AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "in-memory stand-in for the Android keystore") {
    private class Entry(val key: Key, val certificate: Certificate?)

    private val stored = ConcurrentHashMap<String, Entry>()

    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
        put("KeyPairGenerator.RSA", RsaGenerator::class.java.name)
    }

    /** Adds the provider (in place of one from another class loader); the run and the tests call it before the app starts. */
    fun install() {
        if (Security.getProvider(name) === this) return
        Security.removeProvider(name)
        Security.addProvider(this)
    }

    class Store : KeyStoreSpi() {
        /**
         * Returns the stored key object itself with its encoded bytes, unlike Android, whose
         * keystore keys give no encoded form.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = stored[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = stored[alias]?.certificate?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String): Certificate? = stored[alias]?.certificate
        /**
         * Gives the current time on each call, unlike Android, which reports when the entry was
         * made.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (stored.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            stored[alias] = Entry(key, chain?.firstOrNull())
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        /**
         * Throws, unlike Android's keystore, which accepts trusted certificate entries.
         */
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { stored.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(stored.keys.toList())
        override fun engineContainsAlias(alias: String) = stored.containsKey(alias)
        override fun engineSize() = stored.size
        override fun engineIsKeyEntry(alias: String) = stored.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = stored.entries.firstOrNull { it.value.certificate == cert }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")
        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec)
            val generator = javax.crypto.KeyGenerator.getInstance("AES")
            // Unset size gives 256 here, while Android's keystore defaults AES keys to 128.
            generator.init(if (spec.keySize > 0) spec.keySize else 256)
            return generator.generateKey().also { stored[spec.keystoreAlias] = Entry(it, null) }
        }
    }

    class RsaGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec)
            val generator = java.security.KeyPairGenerator.getInstance("RSA")
            generator.initialize(if (spec.keySize > 0) spec.keySize else 2048)
            val pair = generator.generateKeyPair()
            val subject = X500Name(spec.certificateSubject.name)
            val holder = JcaX509v3CertificateBuilder(
                subject, spec.certificateSerialNumber ?: BigInteger.ONE, spec.certificateNotBefore, spec.certificateNotAfter, subject, pair.public,
            ).build(JcaContentSignerBuilder("SHA256withRSA").build(pair.private))
            stored[spec.keystoreAlias] = Entry(pair.private, JcaX509CertificateConverter().getCertificate(holder))
            return pair
        }
    }
}
