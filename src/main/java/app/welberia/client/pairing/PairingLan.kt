/*
 * Lists the addresses on this device's up, non-loopback interfaces that PairingCodec.lanIpv4
 * accepts, deduplicated and sorted as strings; any enumeration error yields an empty list.
 */
package app.welberia.client.pairing

import java.net.NetworkInterface

object PairingLan {
    fun availableAddresses(): List<String> =
        try {
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }
                .mapNotNull { it.hostAddress }
                .filter(PairingCodec::lanIpv4)
                .distinct()
                .sorted()
        } catch (error: Exception) {
            emptyList()
        }
}
