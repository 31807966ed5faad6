/*
 * Immutable pairing UI state: a required phase, while name, code, slots, selected slot and error
 * default to empty or null.
 */
package app.welberia.client.service.ui

internal data class PhonePairingDisplay(
    val phase: PhonePairingPhase,
    val deviceName: String = "",
    val code: String = "",
    val slots: List<PairingSlot> = emptyList(),
    val selectedSlot: Int? = null,
    val error: String? = null,
)
