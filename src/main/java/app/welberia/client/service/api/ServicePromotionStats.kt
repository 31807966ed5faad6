/*
 * Per-code promotion counters: activations, paid orders and paidMinor, with source and label.
 */
package app.welberia.client.service.api

data class ServicePromotionStats(
    val code: String,
    val source: String,
    val label: String,
    val activations: Long,
    val paidOrders: Long,
    val paidMinor: Long,
)
