/*
 * Restricts client and server pairing sockets to TLS 1.2 and 1.3, and builds an SSL context whose
 * only trust manager is a PinnedPairingTrust for the given pin.
 */
package app.welberia.client.pairing

import java.security.SecureRandom
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager

fun configureTls(socket: SSLSocket) {
    socket.enabledProtocols = socket.supportedProtocols.filter { it == "TLSv1.2" || it == "TLSv1.3" }.toTypedArray()
    // With neither version supported the filter leaves an empty array, so the call fails with
    // CONNECTION_FAILED.
    if (socket.enabledProtocols.isEmpty()) throw PairingFailure(PairingError.CONNECTION_FAILED)
    socket.useClientMode = true
    // The peer certificate is pinned, so host name checks are not used.
    socket.sslParameters = socket.sslParameters.apply { endpointIdentificationAlgorithm = null }
}

fun configureTls(listener: SSLServerSocket) {
    listener.enabledProtocols = listener.supportedProtocols.filter { it == "TLSv1.2" || it == "TLSv1.3" }.toTypedArray()
    if (listener.enabledProtocols.isEmpty()) throw PairingFailure(PairingError.CONNECTION_FAILED)
    listener.useClientMode = false
    listener.needClientAuth = false
}

fun pinnedContext(pin: String): SSLContext {
    val context = SSLContext.getInstance("TLS")
    // Every peer certificate is judged only by PinnedPairingTrust.
    context.init(null, arrayOf<TrustManager>(PinnedPairingTrust(pin)), SecureRandom())
    return context
}
