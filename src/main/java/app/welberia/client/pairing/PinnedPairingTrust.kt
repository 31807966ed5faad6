/*
 * Accepts a server only if it presents exactly one certificate that matches the pin, is within its
 * validity period and verifies under its own public key; client certificates are always refused.
 */
package app.welberia.client.pairing

import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import javax.net.ssl.X509TrustManager

class PinnedPairingTrust(private val pin: String) : X509TrustManager {
    override fun checkClientTrusted(
        chain: Array<X509Certificate>?,
        authType: String?,
    ) = throw CertificateException("invalid_pairing_pin")

    // Accepts only a single self-signed certificate whose fingerprint matches the pin.
    override fun checkServerTrusted(
        chain: Array<X509Certificate>?,
        authType: String?,
    ) {
        if (chain == null || chain.size != 1 || !FingerprintPin.matches(chain[0].encoded, pin)) {
            throw CertificateException("invalid_pairing_pin")
        }
        // Runs after the pin check, so an expired pinned certificate still fails.
        chain[0].checkValidity()
        chain[0].verify(chain[0].publicKey)
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}
