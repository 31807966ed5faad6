/*
 * Names a host to ping and carries a flag that marks it as IPv6.
 */
package app.welberia.client.service.latency

data class PingTarget(
    val host: String,
    val ipv6: Boolean,
)
