/*
 * One pairing attempt in progress, with its ids, poll secret, start time, and an optional
 * invitation and session receipt. toString is redacted.
 */
package app.welberia.client.service.pairing

import app.welberia.client.service.api.ServiceSession

import java.time.Instant

data class TvPairingPending(
    val createId: String,
    val pollSecret: String,
    val createdAt: Instant,
    val invitation: TvPairingInvitation?,
    val receipt: ServiceSession?,
) {
    override fun toString(): String = "TvPairingPending([REDACTED])"
}
