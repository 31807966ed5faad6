/*
 * One device slot offered on the phone's pairing screen: its zero-based index, whether another
 * device holds it, and whether it already belongs to the TV being paired.
 */
package app.welberia.client.service.ui

internal data class PairingSlot(
    val index: Int,
    val occupied: Boolean,
    val existing: Boolean = false,
)
