/*
 * The connection phases carried by VpnState for the VPN lifecycle.
 */
package app.welberia.client.vpn

enum class VpnPhase {
    Disconnected,
    AwaitingPermission,
    Connecting,
    Checking,
    Connected,
    Recovering,
    Stopping,
    Error,
}
