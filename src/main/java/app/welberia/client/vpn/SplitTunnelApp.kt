/*
 * Immutable value pairing a package name string with a label string.
 */
package app.welberia.client.vpn

data class SplitTunnelApp(
    val packageName: String,
    val label: String,
)
