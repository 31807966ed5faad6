package app.welberia.client.service.api

/** Device id and revision for a device slot. */
data class ServiceDeviceReceipt(val revision: Long, val deviceId: String)
