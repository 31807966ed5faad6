package app.welberia.client.service.api

/** One service campaign. */
data class ServiceCampaign(
    val code: String,
    val source: String,
    val label: String,
    val kind: String,
    val percent: Int,
    val uses: Long,
    val maxUses: Long,
    val active: Boolean,
)
