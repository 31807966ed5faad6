/*
 * Revokes a device through the own-device or account-device endpoint and rejects receipts that do
 * not confirm the request.
 */
package app.welberia.client.service

import app.welberia.client.service.api.ServiceException
import app.welberia.client.service.api.ServiceSession

private suspend fun ServiceCoordinator.revokeDeviceReceipt(
  verification: String,
  own: Boolean,
  active: ServiceSession,
  action: ServiceAction.RevokeDevice,
) {
  if (own) {
    val receipt = api!!.revokeOwnDevice(active.token, verification, action.expectedRevision, action.slot, action.deviceId)
    // The revision must exceed expectedRevision; for example, an expected revision of 4 needs a
    // receipt revision of 5 or more.
    if (receipt.deviceId != action.deviceId || receipt.revision <= action.expectedRevision) throw ServiceException("invalid_response")
  } else {
    // Revoking another account's device requires a non-null accountId.
    val receipt = api!!.revokeAccountDevice(active.token, action.accountId!!, verification, action.expectedRevision, action.slot, action.deviceId)
    // This branch matches the account id rather than the device id.
    if (receipt.account.id != action.accountId || receipt.revision <= action.expectedRevision) throw ServiceException("invalid_response")
  }
}
