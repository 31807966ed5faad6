/*
 * Builds the production ServiceApi by giving HttpsServiceApi a connection opener. The opener
 * rejects non-HTTPS URLs, picks a non-VPN network with internet access, and opens the URL on that
 * network with no proxy. Every failure along the way becomes ServiceException("network_error").
 */
package app.welberia.client.service.api

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL

/**
 * Production binding: every HttpURLConnection is opened directly on a physical (non-VPN)
 * network with no proxy, so service API traffic does not go through a VPN.
 */
fun Context.androidServiceApi(origin: String): ServiceApi {
    // The application context is kept so the returned API does not hold a short-lived context.
    val appContext = applicationContext
    return HttpsServiceApi(
        origin,
        { url -> appContext.openOnPhysicalNetwork(url) },
    )
}

private fun Context.openOnPhysicalNetwork(url: URL): HttpURLConnection {
    if (!url.protocol.equals("https", ignoreCase = true)) {
        throw ServiceException("network_error")
    }
    val cm = getSystemService(ConnectivityManager::class.java)
        ?: throw ServiceException("network_error")
    val network = selectPhysicalNetwork(
        activeNetwork = cm.activeNetwork,
        candidates = cm.allNetworks.asIterable(),
        capabilitiesFor = cm::getNetworkCapabilities,
    ) ?: throw ServiceException("network_error")
    // A connection that is not an HttpURLConnection is rejected instead of being cast.
    return (network.openConnection(url, Proxy.NO_PROXY) as? HttpURLConnection)
        ?: throw ServiceException("network_error")
}

/**
 * Picks the active network when it has internet access and is not a VPN; otherwise the first
 * candidate that qualifies. Returns null when no usable network exists. Pure over the queries
 * it is handed so it is unit-testable.
 */
fun selectPhysicalNetwork(
    activeNetwork: Network?,
    candidates: Iterable<Network>,
    capabilitiesFor: (Network) -> NetworkCapabilities?,
): Network? {
    // A network qualifies only if its capabilities are known, it has internet access and NOT_VPN,
    // and it has no VPN transport.
    fun isUsablePhysical(network: Network): Boolean {
        val caps = capabilitiesFor(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
            !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }
    // If the active network is missing or is a VPN, the candidates are scanned in the order given.
    // The first that qualifies is returned, or null if none does.
    activeNetwork?.let { active ->
        if (isUsablePhysical(active)) return active
    }
    return candidates.firstOrNull(::isUsablePhysical)
}
