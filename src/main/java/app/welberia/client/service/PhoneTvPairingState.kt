/*
 * Holds the phone's TV pairing progress, and toString reveals only the phase.
 */
package app.welberia.client.service

import app.welberia.client.service.api.ServiceTvLookup

data class PhoneTvPairingState(
    val phase: String = "scanning",
    val lookup: ServiceTvLookup? = null,
    val selectedSlot: Int? = null,
    val error: String? = null
) {
    override fun toString() = "PhoneTvPairingState(phase=$phase, details=[redacted])"
}
