/*
 * Joins the device identity, an optional bound account id and any pending attempt. toString shows
 * no field.
 */
package app.welberia.client.service.pairing

import app.welberia.client.service.storage.ServiceDeviceIdentity

data class TvPairingState(
    val identity: ServiceDeviceIdentity,
    val boundAccountId: String?,
    val pending: TvPairingPending?,
) {
    override fun toString(): String = "TvPairingState([REDACTED])"
}
