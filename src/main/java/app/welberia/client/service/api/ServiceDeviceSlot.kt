package app.welberia.client.service.api

/** One service device slot. */
data class ServiceDeviceSlot(val used: Boolean, val deviceId: String, val publicKey: String)
