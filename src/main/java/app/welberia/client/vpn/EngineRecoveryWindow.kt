/*
 * Reuse requires the same non-null network. Handshake confirmation requires a handshake at or
 * after the floor plus nonzero received and sent bytes.
 */
package app.welberia.client.vpn

internal class EngineRecoveryWindow<N : Any>(
    private val network: N,
    startedAtUnixSeconds: Long,
) {
    /**
     * The floor is start minus one, at least 1: a start of 1000 gives 999, and a start of 0 gives
     * 1.
     */
    private val handshakeFloorUnix = (startedAtUnixSeconds - 1L).coerceAtLeast(1L)

    fun canReuseOn(current: N?): Boolean = current != null && current == network

    fun confirmsHandshake(handshakeUnix: Long, rxBytes: Long, txBytes: Long): Boolean =
        handshakeUnix >= handshakeFloorUnix && rxBytes > 0L && txBytes > 0L
}
