/*
 * Stands in for the device's physical network as Android reports it: Robolectric's connectivity manager knows an
 * active network but gives it no capabilities, so the host marks it as the phone's Wi-Fi (INTERNET, NOT_VPN); and
 * Robolectric lacks Android's per-network name lookup (InetAddress.getAllByNameOnNet), so names are looked up by
 * this JVM's resolver (which honours -Djdk.net.hosts.file). Connections the app opens on the network are real
 * sockets of this JVM, inside the run's network namespace.
 */
package app.welberia.host

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.net.InetAddress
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
