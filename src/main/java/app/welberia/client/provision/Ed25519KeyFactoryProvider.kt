/*
 * Security provider registered by Ed25519PlatformFallback under the name the fallback checks. It
 * offers only an Ed25519 KeyFactory, which sshj looks up by algorithm name when decoding host
 * keys, and hands every call to BouncyCastle's Ed25519 KeyFactory.
 */
package app.welberia.client.provision

import java.security.Key
import java.security.KeyFactory
import java.security.KeyFactorySpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.spec.KeySpec

import org.bouncycastle.jce.provider.BouncyCastleProvider

@Suppress("DEPRECATION")
class Ed25519KeyFactoryProvider : Provider("VLockEd25519KeyFactory", 1.0, "Ed25519 KeyFactory for sshj") {
    init {
        putService(
            object : Service(this, "KeyFactory", "Ed25519", Ed25519KeyFactorySpi::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = Ed25519KeyFactorySpi()
            },
        )
    }

    private class Ed25519KeyFactorySpi : KeyFactorySpi() {
        private val delegate = KeyFactory.getInstance("Ed25519", BouncyCastleProvider())

        override fun engineGeneratePublic(keySpec: KeySpec): PublicKey = delegate.generatePublic(keySpec)

        override fun engineGeneratePrivate(keySpec: KeySpec): PrivateKey = delegate.generatePrivate(keySpec)

        override fun <T : KeySpec> engineGetKeySpec(key: Key, keySpec: Class<T>): T = delegate.getKeySpec(key, keySpec)

        override fun engineTranslateKey(key: Key): Key = delegate.translateKey(key)
    }
}
