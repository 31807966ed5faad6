/*
 * Stands in for the device's physical network as Android reports it: Robolectric's connectivity manager knows an
 * active network but gives it no capabilities or links, so the host marks it as the phone's Wi-Fi (INTERNET, NOT_VPN)
 * whose on-link routes are this machine's own interface networks (in a run, the namespace's LAN); and
 * Robolectric lacks Android's per-network name lookup (InetAddress.getAllByNameOnNet), so names are looked up by
 * this JVM's resolver (which honours -Djdk.net.hosts.file). Connections the app opens on the network are real
 * sockets of this JVM, inside the run's network namespace.
 */
package app.welberia.host

import android.content.Context
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.RouteInfo
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

object HostNetwork {
    fun install(context: Context) {
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        val network = manager.activeNetwork ?: error("Robolectric has no active network")
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        shadowOf(manager).setNetworkCapabilities(network, capabilities)
        val links = LinkProperties()
        NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }.flatMap { it.interfaceAddresses }
            .filter { it.address is Inet4Address }
            .forEach { links.addRoute(RouteInfo(IpPrefix(it.address, it.networkPrefixLength.toInt()), null, null)) }
        shadowOf(manager).setLinkProperties(network, links)
    }
}

/** Robolectric's Network shadow plus the name lookup it lacks (registered in src/test/resources/robolectric.properties). */
@Implements(Network::class)
class HostNetworkShadow : ShadowNetwork() {
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)

    @Implementation
    fun getByName(host: String): InetAddress = InetAddress.getByName(host)
}
