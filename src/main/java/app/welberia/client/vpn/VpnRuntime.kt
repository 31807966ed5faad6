/*
 * Process-wide VPN state flow and a volatile reference to the running service.
 */
package app.welberia.client.vpn

import kotlinx.coroutines.flow.MutableStateFlow

object VpnRuntime {
    val state = MutableStateFlow(VpnState())
    @Volatile var service: WelbeRiaVpnService? = null
}
