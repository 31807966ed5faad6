/*
 * Failure of split-tunnel storage or of the tunnel's app exclusions, carrying a short code such as
 * split_busy, split_invalid_policy, split_storage_error or split_app_unavailable.
 */
package app.welberia.client.vpn

class SplitTunnelException(val code: String) : Exception(code)
