/*
 * Immutable snapshot of a VPN session's phase, profile, counters and error; copy() derives changed
 * states.
 */
package app.welberia.client.vpn

/**
 * With all defaults, the state is Disconnected, every counter is zero, and there is no profile,
 * latency or error.
 */
data class VpnState(
    val phase: VpnPhase = VpnPhase.Disconnected,
    val profileId: String? = null,
    val profileName: String? = null,
    val rx: Long = 0,
    val tx: Long = 0,
    val startedAtMillis: Long = 0,
    val handshake: Long = 0,
    val latency: Long? = null,
    val code: String? = null,
)
