/*
 * Holds device slots with their revision, status, limit and timestamps, and any of the three
 * timestamps can be null.
 */
package app.welberia.client.service.api

import java.time.Instant

data class ServiceDevices(
    val revision: Long,
    val status: Int,
    val deviceLimit: Int,
    val expiresAt: Instant?,
    val slots: List<ServiceDeviceSlot>,
    val nextReplacementAt: Instant?,
    val lastMutationAt: Instant?,
)
