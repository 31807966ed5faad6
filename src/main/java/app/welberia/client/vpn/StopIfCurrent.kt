/*
 * Resets the shared VPN state and stops the foreground service, unless the generation token is
 * stale.
 */
package app.welberia.client.vpn

import android.app.Service

internal suspend fun WelbeRiaVpnService.stopIfCurrent(token: Long) {
    if (generation.get() != token) return
    VpnRuntime.state.value = VpnState()
    stopForeground(Service.STOP_FOREGROUND_REMOVE)
    stopSelf()
}
