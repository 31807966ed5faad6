/*
 * Drops the active lease and closes the probe socket, then stops the service, but only while the
 * generation still matches the token.
 */
package app.welberia.client.vpn

internal suspend fun WelbeRiaVpnService.releaseIfCurrent(token: Long) {
    if (generation.get() != token) return
    activeLease = null
    probeSocket?.close()
    probeSocket = null
    stopForeground(android.app.Service.STOP_FOREGROUND_REMOVE)
    stopSelf()
}
