/*
 * Decides whether a TV pairing slot index may be chosen.
 */
package app.welberia.client.service

import app.welberia.client.service.api.ServiceTvLookup

import java.time.Instant

internal fun tvPairingSlotAvailable(lookup: ServiceTvLookup, index: Int, now: Instant): Boolean {
    val devices = lookup.devices
    // Indexes beyond either the device limit or the slot list are unavailable.
    if (index < 0 || index >= devices.deviceLimit || index >= devices.slots.size) return false
    val selected = devices.slots[index]
    // A slot bound to this same device and key stays available. A used, empty slot frees at
    // nextReplacementAt, or at once if none is set. A fresh slot is offered only when no used,
    // empty slot remains.
    return when {
        selected.deviceId == lookup.deviceId && selected.publicKey == lookup.publicKey -> true
        selected.deviceId.isNotEmpty() -> false
        selected.used -> devices.nextReplacementAt?.let { !now.isBefore(it) } ?: true
        else -> devices.slots.take(devices.deviceLimit).none { it.used && it.deviceId.isEmpty() }
    }
}
