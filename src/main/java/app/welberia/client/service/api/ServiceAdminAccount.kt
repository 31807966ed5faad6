package app.welberia.client.service.api

/** An account as seen by an administrator, together with its revision. */
data class ServiceAdminAccount(
    val account: ServiceAccount,
    val revision: Long,
)
