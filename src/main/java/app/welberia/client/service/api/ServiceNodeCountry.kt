/*
 * Pairs a node id and country with two separate revision numbers.
 */
package app.welberia.client.service.api

data class ServiceNodeCountry(
    val nodeId: String,
    val country: String,
    val revision: Long,
    val nodeRevision: Long,
)
