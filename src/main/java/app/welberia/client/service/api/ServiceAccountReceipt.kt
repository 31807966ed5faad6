package app.welberia.client.service.api

/** An account together with its revision. */
data class ServiceAccountReceipt(
    val account: ServiceAccount,
    val revision: Long,
)
