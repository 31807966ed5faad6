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
    val rxBytes: Long = 0,
    val txBytes: Long = 0,
    val startedAtMillis: Long = 0,
    val lastHandshakeUnix: Long = 0,
    val latencyMillis: Long? = null,
    val errorCode: String? = null,
)
