/*
 * Stand-in for Android's VPN manager behind VpnService.Builder, which Robolectric (the app's host) lacks. It is
 * a Robolectric shadow that src/test/resources/robolectric.properties installs. The Builder's own setters still
 * gather the configuration. Two calls are answered here:
 * - establish brings the interface up. The tunnel device is a file in the app's cache folder, opened as a
 *   ParcelFileDescriptor. A VPN network owned by the app's uid, with the Builder's addresses and DNS servers,
 *   joins ConnectivityManager. It replaces the previous VPN, as Android allows only one at a time.
 * - verifyApp asks the package manager, so an app that is not installed gives NameNotFoundException.
 * - The String forms of addAddress, addRoute and addDnsServer read their numeric address with Guava, where
 *   Android uses libcore's InetAddress.parseNumericAddress, which the JDK lacks.
 * lastConfig keeps the last established configuration.
 */
package app.welberia.host.vpn

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.os.Process
import com.android.internal.net.VpnConfig
import com.google.common.net.InetAddresses
import java.io.File
import java.net.InetAddress
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    companion object {
        @Volatile var lastConfig: VpnConfig? = null
        private var vpn: Network? = null
        private var nextNetId = 100
    }

    @Implementation
    fun verifyApp(packageName: String) {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
    }

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder.addAddress(InetAddresses.forString(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder.addRoute(InetAddresses.forString(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.addDnsServer(InetAddresses.forString(address))

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val config = ReflectionHelpers.getField<VpnConfig>(builder, "mConfig")
        config.addresses = ArrayList(ReflectionHelpers.getField<List<android.net.LinkAddress>>(builder, "mAddresses"))
        config.routes = ArrayList(ReflectionHelpers.getField<List<android.net.RouteInfo>>(builder, "mRoutes"))
        val app = RuntimeEnvironment.getApplication()
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java)!!)
        synchronized(Companion) {
            vpn?.let(connectivity::removeNetwork)
            val network = ShadowNetwork.newInstance(nextNetId++)
            connectivity.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED))
            connectivity.setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().apply {
                shadowOf(this).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                setOwnerUid(Process.myUid())
            })
            connectivity.setLinkProperties(network, LinkProperties().apply {
                setLinkAddresses(config.addresses)
                setDnsServers(config.dnsServers.orEmpty().map(InetAddress::getByName))
            })
            vpn = network
            lastConfig = config
            val tun = File(app.cacheDir, "tun${network.netId}")
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE)
        }
    }
}
